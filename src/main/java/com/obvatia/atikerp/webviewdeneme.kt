/*
 * Shows a searchable table inside a WebView by building a whole HTML page as one string and
 * loading that markup directly rather than from a page address. onCreate inflates the layout,
 * assembles the page, prints it, then configures the WebView and hands it the markup. Inside the
 * page, jQuery, Bootstrap and DataTables with its FixedHeader and FixedColumns extensions are
 * fetched over the network. The DataTables setup turns the static table into one with two frozen
 * left columns and horizontal scrolling, and a window scroll handler pins the header row. No state
 * is kept between calls: each onCreate rebuilds the string and reloads the page.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Activity whose only work happens in onCreate; it keeps no fields, so the page is rebuilt
 * whenever the activity is created again.
 */
class webviewdeneme : AppCompatActivity() {
    /**
     * Runs the steps in a fixed order: inflate the layout, build the markup, then look up and
     * configure the WebView before loading it, so the settings are in place when the page's
     * scripts start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call comes first so the activity base setup is done before the layout is
        // inflated.
        super.onCreate(savedInstanceState)
        // Must run before findViewById below, because the WebView only exists once this layout is
        // inflated.
        setContentView(R.layout.activity_webviewdeneme)


        var mobilArayuzHtml:String ="<head>\n" +
                "<script type=\"text/javascript\" charset=\"utf8\" src=\"https://panel.example/mobilpanel/assets/mobiltable/jquery-3.5.1.min.js\"></script>\n" +
                "<script type=\"text/javascript\" charset=\"utf8\" src=\"https://panel.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/js/bootstrap.min.js\"></script>\n" +
                "<script type=\"text/javascript\" charset=\"utf8\" src=\"https://panel.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/js/jquery.dataTables.min.js\"></script>\n" +
                "<script type=\"text/javascript\" charset=\"utf8\" src=\"https://panel.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/js/dataTables.fixedHeader.min.js\"></script>\n" +
                "<script type=\"text/javascript\" charset=\"utf8\" src=\"https://panel.example/mobilpanel/assets/mobiltable/FixedColumns-3.3.2/js/dataTables.fixedColumns.min.js\"></script>\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://panel.example/mobilpanel/assets/mobiltable/bootstrap-3.3.7-dist/css/bootstrap.min.css\">\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://panel.example/mobilpanel/assets/mobiltable/DataTables-1.10.23/media/css/jquery.dataTables.css?v4\">\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://panel.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedHeader.dataTables.min.css\">\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://panel.example/mobilpanel/assets/mobiltable/FixedHeader-3.1.7/css/fixedColumns.bootstrap.min.css\">\n" +
                "<style>th,\n" +
                "td {\n" +
                "  white-space: nowrap;\n" +
                "}\n" +
                "table.DTFC_Cloned thead,\n" +
                "thead {\n" +
                "  background-color: #FFF\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<html>\n" +
                "<div class=\"row\" style=\"margin-top: 30px;\">\n" +
                "<div class=\"container\">\n" +
                "<div class=\"row\">\n" +
                "<div class=\"pad0 col-sm-12\">\n" +
                "<table id=\"table_id\" class=\"table table-sm table-bordered table-responsive\" style=\"width:10%;\">\n" +
                "<thead>\n" +
                "<tr>\n" +
                "<th>Başlık 1</th>\n" +
                "<th>Başlık 2</th>\n" +
                "<th>Başlık 1</th>\n" +
                "<th>Başlık 2</th>\n" +
                "<th>Başlık 1</th>\n" +
                "<th>Başlık 2</th>\n" +
                "</tr>\n" +
                "</thead>\n" +
                "<tbody>\n" +
                "<tr>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td>Veri 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>selin 3</td>\n" +
                "<td>Veri 4</td>\n" +
                "<td>Veri 1</td>\n" +
                "<td>Veri 2</td>\n" +
                "</tr>\n" +
                "</tbody>\n" +
                "</table>\n" +
                "</div>\n" +
                "</div>\n" +
                "</div>\n" +
                "</div>\n" +
                "</html>\n" +
                " <script type=\"text/javascript\">\n" +
                "var tbl = $(document).ready( function () { \n" +
                "$('#table_id').DataTable({\n" +
                "paging: false,\n" +
                "language: \n" +
                "{\n" +
                "\"url\": \"https://cdn.datatables.net/plug-ins/1.10.22/i18n/Turkish.json\"\n" +
                "},\n" +
                "searching: true,\n" +
                "scrollX: true,\n" +
                "scrollCollapse: true,\n" +
                "fixedColumns: {leftColumns : 2}\n" +
                " }); \n" +
                "}); \n" +
                "$(function() {\n" +
                " var stickyHeaderTop = $('#table_id').offset().top;\n" +
                "$(window).scroll(function() {\n" +
                "if ($(window).scrollTop() > stickyHeaderTop) {\n" +
                "  $('.dataTables_scrollHead, .DTFC_LeftHeadWrapper').css('transform', 'translateY(0%)');\n" +
                "  $('.DTFC_LeftHeadWrapper').css({position: 'fixed',top: '10px',zIndex: '1',left: 'auto'});\n" +
                "  $('.dataTables_scrollHead').css({position: 'fixed',top: '10px', zIndex: '1' });\n" +
                "  $('.DTFC_ScrollWrapper').css({height: ''});\n" +
                "}\n" +
                " else {\n" +
                "  $('.DTFC_LeftHeadWrapper, .DTFC_LeftHeadWrapper').css({position: 'relative',top: '0px'});\n" +
                "  $('.dataTables_scrollHead').css({position: 'relative', top: '0px'});\n" +
                "  $('.dataTables_scrollHead').css('transform', 'translateY(0%)');\n" +
                "}\n" +
                "});\n" +
                "});\n" +
                "</script> \n"
// Writes the full page markup to standard output, which on Android goes to the system log, so the
// exact HTML that was loaded can be inspected there.
println(mobilArayuzHtml)
        // The layout must contain a WebView with this id. If the lookup returns null, assigning it
        // to the non-null WebView type fails at once instead of later.
        val webView1:WebView=findViewById(R.id.wvDataTables);
        // Setting a plain WebViewClient keeps any link navigation inside this WebView instead of
        // handing it to an outside browser app.
        webView1.webViewClient = WebViewClient()
        // JavaScript is off by default in a WebView. Without this line the page shows only the
        // bare HTML table: no DataTables setup, no search box, no frozen columns and no sticky
        // header.
        webView1.settings.javaScriptEnabled = true
        // Turns on the zoom support setting, since the wide table may need to be scaled on a small
        // screen.
        webView1.settings.setSupportZoom(true)
        // With a null base URL the page gets a blank origin, so only the absolute https addresses
        // in the markup can load. The utf-8 encoding lets characters such as the ş in the header
        // labels display correctly. The null history URL means no separate address is recorded for
        // this page in the WebView history.
        webView1.loadDataWithBaseURL(null, mobilArayuzHtml, "text/html", "utf-8", null);
    }
}

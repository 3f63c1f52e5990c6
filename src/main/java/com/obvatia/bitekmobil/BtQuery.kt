package com.obvatia.bitekmobil

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.HashMap

/**
 * Process-wide mutable map holding one Context per database key.
 */
var dbList = HashMap<SQLiteDatabase,Context>()

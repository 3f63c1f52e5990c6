package com.obvatia.bitekmobil

/**
 * Picture lookup of a BitekBt with resimli set: the same lookup and result keys as Rehber
 * (BitekBt also saves ResimliRehberBagliTablo / ResimliRehberBagliKeyAlan for it).
 */
class RehberResimli : Rehber()

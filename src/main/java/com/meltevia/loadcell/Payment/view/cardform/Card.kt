package com.meltevia.loadcell.Payment.view.cardform

/**
 * The card details typed into CardForm. expYear has four digits, e.g. 2027.
 */
class Card(val name: String, val number: String, val expMonth: Int, val expYear: Int, val cvc: String)

package au.com.aldafen.estimatemaker.controllers

import au.com.aldafen.sharedliberaray.models.NewInvoices

/**
 * The document's total: its lines (price x quantity) plus shipping, plus tax1 and tax2 (percentages)
 * on the taxable lines, minus the discount - the same sum the legacy migration computes.
 */
fun NewInvoices.total(): Float {
    var subtotal = 0f
    var taxable = 0f
    for (p in products) {
        subtotal += p.price * p.quantity
        if (p.taxable) taxable += p.price * p.quantity
    }
    return subtotal + shippingValue + taxable * (tax1Percentage + tax2Percentage) / 100 - discount
}

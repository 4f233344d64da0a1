/*
 * Holds one payment dialog outcome; the tests expect errorKind 1 to 5 for NOT_LOGIN, NOT_MEMBER,
 * NOT_INSTALL, ORDER_INFORMATION and a null code, in that order.
 */
package com.galratix.unity.olgid;

/**
 * The JSON that Unity receives through OnOpenPaymentResult. kind is 1 for close, 2 for cancel and
 * 3 for error, which errorKind then details.
 */
class PaymentCallbackResult {
    public String subjectId;
    public int kind;
    public String paymentId;
    public int errorKind;
}

/*
 * Stores the verification activity given to its constructor and declares nothing else.
 */
package co.telnebex.crm.modules.auth.verification

class VerifyValidator(val activity: VerifyPhoneNumberActivity)

/*
 * Holds a single local-data key, uuid.
 */
package co.telnebex.crm.constants

object LocalDataConstant {

    val UUID = "uuid"
}

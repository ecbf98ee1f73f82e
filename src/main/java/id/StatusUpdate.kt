/*
 * An empty status type with no fields or behavior.
 */
package id

class StatusUpdate

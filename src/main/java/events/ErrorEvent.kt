/*
 * An empty event type with no fields or behavior.
 */
package events

class ErrorEvent

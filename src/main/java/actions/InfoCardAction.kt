/*
 * Declares an empty action type that an info card event may carry.
 */
package actions

class InfoCardAction

/*
 * Pairs an info card with an optional action, null by default.
 */
package infocard

import actions.InfoCardAction
import com.dortanex.mobile.apps.widget.infocard.model.InfoCardDataModel

data class InfoCardEvent(val infoCard: InfoCardDataModel, val action: InfoCardAction? = null)

/*
 * Callback that receives a loaded list of walkthrough models.
 */
package cydania.g360.data.walkthrough

import java.util.ArrayList

interface WalkthroughListener {
    fun listLoaded(itemsList: ArrayList<WalkthroughModel>)
}

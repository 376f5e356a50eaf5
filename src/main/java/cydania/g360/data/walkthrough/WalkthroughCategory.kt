/*
 * Lists the kinds of walkthrough content, in three categories.
 */
package cydania.g360.data.walkthrough

enum class WalkthroughCategory {
    Onboarding,
    WhatsNew,
    Guideline
}

/*
 * Lists which device platforms a walkthrough entry can target.
 */
package cydania.g360.data.walkthrough

enum class WalkthroughDevicePlatform {
    All,
    Web,
    Android,
    IOs
}

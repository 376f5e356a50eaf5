/*
 * Four image quality levels, ordered from Low up to Native.
 */
package cydania.g360.cydania.helper

enum class ImageQualitySize {
    Low, Medium, High, Native
}

/*
 * Five distance bands, from DISTANCE_5 (widest) down to DISTANCE_1 (smallest).
 */
package cydania.g360.models

enum class CircleDistanceType {
    DISTANCE_5, DISTANCE_4, DISTANCE_3, DISTANCE_2, DISTANCE_1
}

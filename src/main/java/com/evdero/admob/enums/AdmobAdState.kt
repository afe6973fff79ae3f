/*
 * Ad lifecycle and error states; callers send a constant's ordinal, so reordering changes values
 * such as NOT_READY's 2.
 */
package com.evdero.admob.enums

enum class AdmobAdState {
    UNDEFINED,
    READY,
    NOT_READY,
    DELIVERED,
    COMPLETED,
    ON_LOAD,
    ON_SHOW,
    BLOCKED,
    NO_FILL,
    MEDIATION_NO_FILL,
    APP_ID_MISSING,
    INTERNAL_ERROR,
    INVALID_REQUEST,
    NETWORK_UNAVAILABLE,
    SKIPPED,
    REWARD_EARNED,
    PLAY_SERVICES_UNAVAILABLE,
    PLAYING
}

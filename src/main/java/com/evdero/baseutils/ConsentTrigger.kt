/*
 * Enum whose two values, USER and LOAD, label what triggered consent.
 */
package com.evdero.baseutils

enum class ConsentTrigger
{
    USER,
    LOAD
}

package com.melratix.xhnfc.model

sealed interface SessionStatus {
    data object Idle : SessionStatus
    data object Scanning : SessionStatus
    data object Writing : SessionStatus
    data class Success(val message: String) : SessionStatus
    data class Failure(val message: String) : SessionStatus
}

/*
 * IllegalArgumentException subtype that MusicCardParser throws whenever pasted input yields no
 * card.
 */
package com.melratix.xhnfc.music

class MusicCardParseException(message: String) : IllegalArgumentException(message)

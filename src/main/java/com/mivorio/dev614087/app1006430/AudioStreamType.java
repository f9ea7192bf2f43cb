/*
 * Only streaming is offered; there is no other source kind.
 */
package com.mivorio.dev614087.app1006430;

/**
 * How the screens' player takes its audio.
 */
enum AudioStreamType {
    STREAM
}

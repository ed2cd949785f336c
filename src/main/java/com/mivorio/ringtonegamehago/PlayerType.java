package com.mivorio.ringtonegamehago;

/**
 * How tracks are played. The ordinal travels as the PLAYER_TYPE extra of the audio intents and
 * broadcasts (STREAM is 0).
 */
public enum PlayerType {
    STREAM
}

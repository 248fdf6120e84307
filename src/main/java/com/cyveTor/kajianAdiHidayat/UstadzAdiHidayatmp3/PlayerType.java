package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

/** How the player gets a track; its ordinal travels in the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}

/*
 * The ways the audio service can play a track; STREAM is the only one.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * How the audio service plays a track; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}

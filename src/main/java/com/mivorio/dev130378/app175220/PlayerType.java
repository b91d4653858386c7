package com.mivorio.dev130378.app175220;

/**
 * How the screens play their tracks: streamed from where they are.
 */
public enum PlayerType {
	STREAM
}

/*
 * Interface with one method that hands a TrackMetadata object to its implementer.
 */
package com.mivorio.dev130378.app175220;

public interface MetadataCallback {
	void onMetadata(TrackMetadata metadata);
}

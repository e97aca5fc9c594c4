/*
 * Mutable record of a requested image piece: image id, index, timestamp and P2P image type.
 * Equality uses only image id and index, so the same piece with a different type or timestamp
 * compares equal.
 */
package app.stream.split;

import com.veldevo.welvorix.core.logic.RoomLogic;

public class RequestImageInfo {
    public long imageId;
    public int index;
    public long timestamp;
    public RoomLogic.P2P_IMAGE_TYPE imageType;

    /**
     * The setMaxIndex argument is stored as index, which is one of the two fields equality
     * compares.
     */
    public RequestImageInfo(long imageId, int setMaxIndex, long timestamp,
                            RoomLogic.P2P_IMAGE_TYPE imageType) {
        this.imageId = imageId;
        this.index = setMaxIndex;
        this.timestamp = timestamp;
        this.imageType = imageType;
    }

    @Override
    public boolean equals(final Object obj) {
        if(!(obj instanceof RequestImageInfo)) {
            return false;
        }
        final RequestImageInfo info = (RequestImageInfo) obj;
        // imageType is ignored, so two requests for the same id and index but different image
        // types compare equal.
        return info.imageId == imageId && info.index == index;
    }

    @Override
    public String toString() {
        // imageType prints through its own toString, so it appears last, after the three numbers.
        return String.format("%s(%d, %d, %d, %s)", "RequestImageInfo",
                imageId, index,
                timestamp, imageType);
    }
}

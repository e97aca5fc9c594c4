/*
 * Orders RoomData by getPostAt, largest first. For example, post times 200 and 100 give -1, so 200
 * sorts first.
 */
package app.welvorix.data;

import com.veldevo.welvorix.core.RoomData;

import java.util.Comparator;

public class RoomPostComparator implements Comparator<Object> {

    public int compare(Object lhs, Object rhs) {
        RoomData o1 = (RoomData) lhs;
        RoomData o2 = (RoomData) rhs;

        return (o1.getPostAt() - o2.getPostAt() == 0) ? 0 : (o1.getPostAt() - o2.getPostAt() > 0) ? -1 : 1;
    }

}

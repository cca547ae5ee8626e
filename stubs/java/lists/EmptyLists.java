// Compile-only stand-in for kotlin EmptyList; no job reaches it.
package lists;

import java.util.List;

public final class EmptyLists {
    public static List EMPTY;
}

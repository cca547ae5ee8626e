// Compile-only stand-in for androidx.core PathParser.PathDataNode; no job reaches it.
package pathdata;

public class PathSegment {
    public char type;
    public float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    public PathSegment(PathSegment other) {
        this.type = other.type;
        this.params = other.params;
    }
}

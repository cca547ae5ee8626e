// Stand-in for androidx.activity.result.contract.ActivityResultContracts.RequestPermission: String -> Boolean.
package contract;

public final class RequestPermission {
    public final int kind;

    public RequestPermission(int kind) {
        this.kind = kind;
    }
}

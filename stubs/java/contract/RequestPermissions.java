// Stand-in for androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions:
// String[] -> Map<String, Boolean>.
package contract;

public final class RequestPermissions {
    public RequestPermissions() {}
}

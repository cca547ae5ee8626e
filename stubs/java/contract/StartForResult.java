// Stand-in for androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult: Intent -> ActivityResult.
package contract;

public final class StartForResult {
    public StartForResult() {}
}

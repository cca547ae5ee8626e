// Compile-only stand-in for kotlinx.coroutines JobNode (completion handler); no job reaches it.
package jobs;

public class CompletionNode {
}

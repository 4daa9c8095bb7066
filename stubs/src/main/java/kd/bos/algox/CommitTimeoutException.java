// Stand-in: unchecked, never thrown by the in-memory session.
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
}

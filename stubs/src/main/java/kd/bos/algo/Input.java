// Stand-in of the platform's Input: a source for a job session.
package kd.bos.algo;

public interface Input {
}

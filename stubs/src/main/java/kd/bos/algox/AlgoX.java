// Stand-in of the platform's AlgoX factory: sessions run eagerly in memory.
package kd.bos.algox;

public class AlgoX {
    /**
     * The name is ignored in this stub, while the platform's AlgoX uses it to name the job.
     */
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}

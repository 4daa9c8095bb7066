/*
 * Wraps one key id in an unchanging value; CalcKeyHelper returns id 0 when it finds no key.
 */
package kd.macc.cad.common.dto;

/** A calculation key (关键因素) record: the id of a cad_keycol row. */
public class Keycol {
    private final Long id;

    public Keycol(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

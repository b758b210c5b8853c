/*
 * A serializable pair of int coordinates; the fixed serialVersionUID keeps the form that both ends
 * agree on.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;

/** One point of a stroke sent to the recognition server. */
public class DhwrPoint implements Serializable {
    private static final long serialVersionUID = 6211848512043187325L;

    public int x;
    public int y;

    public DhwrPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

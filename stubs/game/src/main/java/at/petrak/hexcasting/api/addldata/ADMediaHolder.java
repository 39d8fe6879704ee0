package at.petrak.hexcasting.api.addldata;

/** Stand-in for Hex Casting's media holder: what an item holds and whether it gives it up. */
public interface ADMediaHolder {
    long getMedia();

    boolean canProvide();
}

package net.minecraft.client.renderer.feature.submit;

/** Stand-in for the game's submitted draw that is sorted back to front. */
public interface TranslucentSubmit extends SubmitNode {
}

package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;
import net.minecraft.client.renderer.feature.phase.TranslucentFeatureRenderPhase;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Stand-in for the game's collection of one order's submits, kept per render phase. */
public class SubmitNodeCollection {
    public final SimpleFeatureRenderPhase models = new SimpleFeatureRenderPhase();
    public final SimpleFeatureRenderPhase items = new SimpleFeatureRenderPhase();
    public final SimpleFeatureRenderPhase nameTags = new SimpleFeatureRenderPhase();
    public final TranslucentFeatureRenderPhase nameTagsSeeThrough = new TranslucentFeatureRenderPhase();
    public final SimpleFeatureRenderPhase texts = new SimpleFeatureRenderPhase();
    private List<FeatureRenderPhase<?>> allPhases = ImmutableList.of(models, items, nameTags, nameTagsSeeThrough, texts);

    public List<FeatureRenderPhase<?>> getAllPhases() {
        return allPhases;
    }

    /** The model's main submit, then its outline submit when it has an outline colour. */
    public <S> void submitModel(Model<? super S> model, S modelState, PoseStack poseStack, RenderType renderType, int lightCoords, int packedOverlay, int color, @Nullable TextureAtlasSprite sprite, int outlineColor, @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        Matrix4f pose = new Matrix4f(poseStack.pose());
        models.submit(new ModelFeatureRenderer.Submit<>(pose, model, modelState, renderType, lightCoords, packedOverlay, color, sprite, 0, crumblingOverlay));
        if (outlineColor != 0)
            models.submit(new ModelFeatureRenderer.Submit<>(pose, model, modelState, renderType, lightCoords, packedOverlay, color, sprite, outlineColor, null));
    }

    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor) {
        items.submit(new ItemFeatureRenderer.Submit(new Matrix4f(poseStack.pose()), displayContext, lightCoords, overlayCoords, outlineColor));
    }

    /**
     * A name tag half a block above the attachment, facing the camera at 1/40 scale. A see-through
     * tag is drawn opaque plus a see-through background; a normal tag once with its background.
     */
    public void submitNameTag(PoseStack poseStack, @Nullable Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, CameraRenderState cameraRenderState) {
        if (nameTagAttachment == null) return;
        Font font = Minecraft.getInstance().font;
        poseStack.pushPose();
        poseStack.translate(nameTagAttachment.x(), nameTagAttachment.y() + 0.5, nameTagAttachment.z());
        poseStack.mulPose(cameraRenderState.orientation);
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Matrix4f pose = new Matrix4f(poseStack.pose());
        float x = -font.width(name) / 2f;
        // The tag background is fixed here, while the game takes it from the player's text
        // background opacity setting.
        int background = 0x40000000;
        if (seeThrough) {
            nameTags.submit(new NameTagFeatureRenderer.Submit(pose, x, offset, name, packedLight, 0xFFFFFFFF, 0, Font.DisplayMode.NORMAL));
            nameTagsSeeThrough.submit(new NameTagFeatureRenderer.Submit(pose, x, offset, name, packedLight, 0x20FFFFFF, background, Font.DisplayMode.SEE_THROUGH));
        } else {
            nameTags.submit(new NameTagFeatureRenderer.Submit(pose, x, offset, name, packedLight, 0x20FFFFFF, background, Font.DisplayMode.NORMAL));
        }
        poseStack.popPose();
    }
}

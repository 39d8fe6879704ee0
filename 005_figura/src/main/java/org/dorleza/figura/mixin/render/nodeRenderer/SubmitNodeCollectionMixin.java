/*
 * Extends the game's submit-node collection in three ways: it adds an extra render phase for
 * avatar model submissions, it moves pre- and post-rendering callbacks from a model or item
 * display context onto the submit objects built for them, and it rewrites name tag submissions for
 * avatars allowed to edit their nameplate. Callbacks pass through two pending lists, which are
 * cleared at the start of submitModel, filled from the model, handed to the first Submit
 * constructed and cleared again at the end. Nameplate state is read at the head of submitNameTag,
 * used by the wrapped translate, mulPose, scale and submit calls inside it, and reset at its tail.
 */
package org.dorleza.figura.mixin.render.nodeRenderer;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;
import net.minecraft.client.renderer.feature.phase.TranslucentFeatureRenderPhase;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.feature.submit.TranslucentSubmit;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.function.TriConsumer;
import org.apache.commons.lang3.function.TriFunction;
import org.dorleza.figura.FiguraMod;
import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.ducks.CameraRenderStateExtension;
import org.dorleza.figura.ducks.FiguraSubmitCallBackExtension;
import org.dorleza.figura.ducks.NodeCollectorExtension;
import org.dorleza.figura.ducks.SubmitNodeCollectionExtension;
import org.dorleza.figura.lua.api.nameplate.EntityNameplateCustomization;
import org.dorleza.figura.math.vector.FiguraVec3;
import org.dorleza.figura.model.rendering.FiguraBufferSource;
import org.dorleza.figura.model.rendering.nodeRenderer.FiguraSubmission;
import org.dorleza.figura.permissions.Permissions;
import org.dorleza.figura.utils.TextUtils;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubmitNodeCollection.class)
public class SubmitNodeCollectionMixin implements NodeCollectorExtension, SubmitNodeCollectionExtension {

    /**
     * Shadowed as mutable so the constructor hook can assign a new list with the extra phase
     * appended.
     */
    @Shadow @Mutable@Final private List<FeatureRenderPhase<?>> allPhases;

    @Shadow @Final public SimpleFeatureRenderPhase texts;

    /**
     * Holds FiguraSubmission entries; it is added after every phase that the constructor built.
     */
    @Unique private final SimpleFeatureRenderPhase figura$phase = new SimpleFeatureRenderPhase();
    /**
     * Staging lists that carry callbacks from their source to one submit; they are emptied before
     * and after each submitModel and before each item submit, so nothing carries over between
     * calls.
     */
    @Unique private final List<BiFunction<FiguraBufferSource, PoseStack, Boolean>> figura$pendingPreCallbacks = new ArrayList<>();
    @Unique private final List<Runnable> figura$pendingPostCallbacks = new ArrayList<>();

    /**
     * Nameplate state set at the head of submitNameTag and reset at its tail; it is meaningful
     * only while that one call runs.
     */
    @Unique private Avatar figura$nameTagAvatar;
    @Unique private EntityNameplateCustomization figura$nameTagCustom;
    @Unique private List<Component> figura$nameTagLines;
    @Unique private boolean figura$isRenderingName;

    // add our custom renderer phase
    @Inject(method = "<init>", at = @At("TAIL"))
    private void addFiguraPhase(CallbackInfo ci) {
        // The builder copies the existing phases, then adds this one; the result is immutable, so
        // any further phase would need another rebuild.
        this.allPhases = ImmutableList.<FeatureRenderPhase<?>>builder().addAll(allPhases).add(figura$phase).build();
    }

    @Override
    public SimpleFeatureRenderPhase figura$getFiguraPhase() {
        return figura$phase;
    }

    @Override
    public <S extends EntityRenderState> void submitFiguraModel(Avatar avatar, S renderState, TriFunction<Avatar, S, FiguraBufferSource, Void> renderer) {
        // The double cast through wildcards widens the renderer to the general EntityRenderState
        // type; it is unchecked and relies on the submission pairing the renderer with the state
        // it was given here.
        figura$phase.submit(new FiguraSubmission<>(avatar, renderState, (TriFunction<Avatar, EntityRenderState, FiguraBufferSource, Void>) (TriFunction<?, ?, ?, Void>) renderer));
    }

    @Unique
    private void figura$takeCallbacks(FiguraSubmitCallBackExtension obj) {
        // Copies, then clears the source lists, so each callback is moved exactly once and does
        // not run again on a later submission of the same model; clearing first would lose them.
        figura$pendingPreCallbacks.addAll(obj.figura$getPreRenderingCallbacks());
        figura$pendingPostCallbacks.addAll(obj.figura$getPostRenderingCallbacks());
        obj.figura$getPreRenderingCallbacks().clear();
        obj.figura$getPostRenderingCallbacks().clear();
    }

    @Unique
    private void figura$giveCallbacks(Object obj) {
        // Returning early skips the cast, so an object without pending callbacks never has to
        // implement the extension.
        if (figura$pendingPreCallbacks.isEmpty() && figura$pendingPostCallbacks.isEmpty())
            return;
        FiguraSubmitCallBackExtension ext = (FiguraSubmitCallBackExtension) obj;
        figura$pendingPreCallbacks.forEach(ext::figura$addPreRenderingCallback);
        figura$pendingPostCallbacks.forEach(ext::figura$addPostRenderingCallback);
        // Clearing here hands each callback to a single submit: within one submitModel, the first
        // Submit constructed takes them all and a later one gets none.
        figura$pendingPreCallbacks.clear();
        figura$pendingPostCallbacks.clear();
    }

    // collect pending callbacks from the model
    @Inject(method = "submitModel", at = @At("HEAD"))
    private <S> void figura$collectModelCallbacks(Model<? super S> model, S modelState, PoseStack poseStack, RenderType renderType, int lightCoords, int packedOverlay, int color, @Nullable TextureAtlasSprite sprite, int outlineColor, @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, CallbackInfo ci) {
        // Drops leftovers first, so callbacks staged for an earlier model can never attach to this
        // one.
        figura$pendingPreCallbacks.clear();
        figura$pendingPostCallbacks.clear();
        figura$takeCallbacks((FiguraSubmitCallBackExtension) model);
        // For simple models the root part also carries callbacks; they are appended after the
        // model's own, so the model's run first in list order.
        if ((Object) model instanceof Model.Simple)
            figura$takeCallbacks((FiguraSubmitCallBackExtension) model.root());
    }

    // model submit
    @ModifyExpressionValue(method = "submitModel", at = @At(value = "NEW", ordinal = 0, target = "net/minecraft/client/renderer/feature/ModelFeatureRenderer$Submit"))
    private ModelFeatureRenderer.Submit<?> figura$attachModelCallbacks(ModelFeatureRenderer.Submit<?> submit) {
        // Ordinal 0 is the first ModelFeatureRenderer.Submit constructed in submitModel, so it
        // receives everything staged at the head.
        figura$giveCallbacks(submit);
        return submit;
    }

    // model outline submit
    @ModifyExpressionValue(method = "submitModel", at = @At(value = "NEW", ordinal = 1, target = "net/minecraft/client/renderer/feature/ModelFeatureRenderer$Submit"))
    private ModelFeatureRenderer.Submit<?> figura$attachOutlineCallbacks(ModelFeatureRenderer.Submit<?> submit) {
        // The second Submit gets callbacks only if the first one was not constructed, because
        // giving them clears the lists.
        figura$giveCallbacks(submit);
        return submit;
    }

    @Inject(method = "submitModel", at = @At("TAIL"))
    private <S> void figura$dropUnusedCallbacks(Model<? super S> model, S modelState, PoseStack poseStack, RenderType renderType, int lightCoords, int packedOverlay, int color, @Nullable TextureAtlasSprite sprite, int outlineColor, @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, CallbackInfo ci) {
        // Discards callbacks that no Submit took, for example when submitModel constructed none.
        figura$pendingPreCallbacks.clear();
        figura$pendingPostCallbacks.clear();
    }

    // item submit
    @ModifyExpressionValue(method = "submitItem", at = @At(value = "NEW", ordinal = 0, target = "net/minecraft/client/renderer/feature/ItemFeatureRenderer$Submit"))
    private ItemFeatureRenderer.Submit figura$attachItemCallbacks(ItemFeatureRenderer.Submit submit) {
        // The item path does all staging in one step: clear, take from the display context, give
        // to the new Submit. Because taking clears the context's lists, only the first item
        // submitted with that context gets its callbacks.
        figura$pendingPreCallbacks.clear();
        figura$pendingPostCallbacks.clear();
        figura$takeCallbacks((FiguraSubmitCallBackExtension) (Object) submit.displayContext());
        figura$giveCallbacks(submit);
        return submit;
    }

    // nameplate submit

    @Inject(method = "submitNameTag", at = @At("HEAD"))
    private void figura$setupNameTag(PoseStack poseStack, @Nullable Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, CameraRenderState cameraRenderState, CallbackInfo ci) {
        // The avatar and the name tag flag are read, then reset on the camera state, so they apply
        // to this one name tag; a later call without fresh values sees null and false.
        CameraRenderStateExtension state = (CameraRenderStateExtension) cameraRenderState;
        Avatar avatar = state.figura$getAvatar();
        figura$isRenderingName = state.figura$isRenderingNameTag();

        state.figura$setAvatar(null);
        state.figura$setRenderingNameTag(false);

        // Cleared before the checks, so every early return leaves no custom nameplate active.
        figura$nameTagAvatar = null;
        figura$nameTagCustom = null;
        figura$nameTagLines = null;

        // Requires a Lua runtime and the nameplate edit permission at exactly 1.
        if (avatar == null || avatar.luaRuntime == null || avatar.permissions.get(Permissions.NAMEPLATE_EDIT) != 1)
            return;

        // check entity nameplate config
        int config = Configs.ENTITY_NAMEPLATE.value;
        // A config value of 0 or less, or panic mode, turns off the customisation even for a
        // permitted avatar.
        if (config <= 0 || AvatarManager.panic)
            return;

        figura$nameTagAvatar = avatar;
        figura$nameTagCustom = avatar.luaRuntime.nameplate.ENTITY;
        // The name is split on newlines; figura$forEachLine lays out these pieces.
        figura$nameTagLines = TextUtils.splitText(name, "\n");
    }

    @Inject(method = "submitNameTag", at = @At("TAIL"))
    private void figura$clearNameTag(PoseStack poseStack, @Nullable Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, CameraRenderState cameraRenderState, CallbackInfo ci) {
        // reset
        figura$nameTagAvatar = null;
        figura$nameTagCustom = null;
        figura$nameTagLines = null;
        figura$isRenderingName = false;
    }

    @Unique
    private boolean figura$hasCustomNameTag() {
        // Both fields are set together only after every check in figura$setupNameTag passes, so
        // this is the single test the hooks below use.
        return figura$nameTagAvatar != null && figura$nameTagCustom != null;
    }

    // modify the pivot point of the text, then after that the pos and scale

    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V")
    )
    private void figura$modifyPivot(PoseStack instance, double x, double y, double z, Operation<Void> original) {
        // This wraps every translate(DDD) call in submitNameTag, so a set pivot replaces the
        // arguments of each one; otherwise the original values pass through.
        if (figura$hasCustomNameTag() && figura$nameTagCustom.getPivot() != null) {
            FiguraVec3 pivotVec = figura$nameTagCustom.getPivot();

            original.call(instance, pivotVec.x, pivotVec.y, pivotVec.z);
        } else {
            original.call(instance, x, y, z);
        }
    }

    @Inject(
            method = "submitNameTag",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionfc;)V", shift = At.Shift.AFTER)
    )
    private void figura$modifyPos(PoseStack poseStack, @Nullable Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, CameraRenderState cameraRenderState, CallbackInfo ci) {
        // Runs just after the rotation is applied, so the position offset is added in the rotated
        // frame, not in the pivot frame.
        if (figura$hasCustomNameTag() && figura$nameTagCustom.getPos() != null) {
            FiguraVec3 posVec = figura$nameTagCustom.getPos();

            poseStack.translate(posVec.x, posVec.y, posVec.z);
        }
    }

    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V")
    )
    private void figura$modifyScale(PoseStack instance, float f, float g, float h, Operation<Void> original) {
        // The game's scale is kept as the base and multiplied by the custom scale when one is set;
        // with no customisation the call receives its original values.
        FiguraVec3 scaleVec = FiguraVec3.of(f, g, h);

        if (figura$hasCustomNameTag() && figura$nameTagCustom.getScale() != null) {
            scaleVec.multiply(figura$nameTagCustom.getScale());
        }

        original.call(instance, (float) scaleVec.x, (float) scaleVec.y, (float) scaleVec.z);
    }

    // render individual components of the text

    @Unique
    private void figura$forEachLine(NameTagFeatureRenderer.Submit submit, TriConsumer<Component, Float, Float> handler) {
        // Outside a name tag render, the submit's own text and position are used unchanged, as a
        // single line.
        if (!figura$isRenderingName) {
            handler.accept(submit.text(), submit.x(), submit.y());
            return;
        }

        Font font = Minecraft.getInstance().font;
        // A name of "deadmau5" moves every line up by 10 units.
        boolean deadmau5 = submit.text().getString().equals("deadmau5");

        for (int i = 0; i < figura$nameTagLines.size(); i++) {
            Component component = figura$nameTagLines.get(i);

            if (component.getString().isEmpty())
                continue;

            // The order runs from -(n-1) up to 0, so the last line sits at y 0 and earlier lines
            // stack above it. Empty lines are skipped but keep their slot: with 3 lines and a
            // lineHeight of 9, the y values are -20, -10 and 0, or -30, -20 and -10 for deadmau5.
            int order = i - figura$nameTagLines.size() + 1;

            float x = -font.width(component) / 2f;
            float y = (deadmau5 ? -10f : 0) + (font.lineHeight + 1) * order;

            handler.accept(component, x, y);
        }
    }

    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/client/renderer/feature/phase/SimpleFeatureRenderPhase;submit(Lnet/minecraft/client/renderer/feature/submit/SubmitNode;)V")
    )
    private void figura$submitOpaqueText(
            SimpleFeatureRenderPhase instance, SubmitNode submitNode, Operation<Void> original
    ) {
        // Without a custom nameplate, or for a node that is not a name tag submit, the original
        // single submit runs.
        if (!figura$hasCustomNameTag() || !((Object) submitNode instanceof NameTagFeatureRenderer.Submit submit)) {
            original.call(instance, submitNode);
            return;
        }

        FiguraMod.pushProfiler("nameplateText");

        EntityNameplateCustomization custom = figura$nameTagCustom;
        // A custom light level overrides the light the game computed for this tag.
        int light = custom.light != null ? custom.light : submit.lightCoords();

        figura$forEachLine(submit, (component, x, y) -> {
            // An outline or shadow is drawn as plain text in the texts phase instead of as a name
            // tag submit. The shadow is used only when there is no outline, and the outline colour
            // defaults to 0x202020 made opaque.
            if (custom.outline || custom.shadow) {
                int outline = custom.outline ? ARGB.opaque(custom.outlineColor != null ? custom.outlineColor : 0x202020) : 0;
                // A background of 0 means no background behind the text.
                int background = 0; // assume default layer

                texts.submit(new TextFeatureRenderer.Submit(
                        submit.pose(),
                        x, y,
                        component.getVisualOrderText(),
                        custom.shadow && !custom.outline,
                        Font.DisplayMode.NORMAL,
                        light,
                        submit.color(),
                        background,
                        outline
                ));
            } else {
                // Without outline or shadow, each line becomes its own name tag submit through the
                // original call, keeping the tag's background and display mode.
                original.call(instance, new NameTagFeatureRenderer.Submit(
                        submit.pose(),
                        x, y,
                        component,
                        light,
                        submit.color(),
                        submit.backgroundColor(),
                        submit.displayMode()
                ));
            }
        });

        FiguraMod.popProfiler();
    }

    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/phase/TranslucentFeatureRenderPhase;submit(Lnet/minecraft/client/renderer/feature/submit/TranslucentSubmit;)V")
    )
    private void figura$submitSeeThroughText(TranslucentFeatureRenderPhase instance, TranslucentSubmit seeThroughSubmit, Operation<Void> original) {
        // See-through and discrete submits share one handler; each differs only in which phase the
        // consumer submits to.
        figura$submitBackgroundText(seeThroughSubmit, submit -> original.call(instance, submit));
    }

    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", ordinal = 1, target = "Lnet/minecraft/client/renderer/feature/phase/SimpleFeatureRenderPhase;submit(Lnet/minecraft/client/renderer/feature/submit/SubmitNode;)V")
    )
    private void figura$submitDiscreteText(SimpleFeatureRenderPhase instance, SubmitNode submitNode, Operation<Void> original) {
        // Ordinal 1 selects the second SimpleFeatureRenderPhase.submit call in submitNameTag; the
        // first is handled by figura$submitOpaqueText.
        figura$submitBackgroundText(submitNode, submit -> original.call(instance, submit));
    }

    @Unique
    private void figura$submitBackgroundText(SubmitNode submitNode, Consumer<NameTagFeatureRenderer.Submit> consumer) {
        if (!figura$hasCustomNameTag() || !((Object) submitNode instanceof NameTagFeatureRenderer.Submit submit)) {
            // The node is forwarded unchanged, cast only to fit the consumer's type.
            consumer.accept((NameTagFeatureRenderer.Submit) (Object) submitNode);
            return;
        }

        EntityNameplateCustomization custom = figura$nameTagCustom;
        int light = custom.light != null ? custom.light : submit.lightCoords();
        // Unlike the opaque path, these passes apply a custom background colour when one is set.
        int background = custom.background != null ? custom.background : submit.backgroundColor();

        figura$forEachLine(submit, (component, x, y) -> {
            consumer.accept(new NameTagFeatureRenderer.Submit(
                    submit.pose(),
                    x, y,
                    component,
                    light,
                    submit.color(),
                    background,
                    submit.displayMode()
            ));
        });
    }
}

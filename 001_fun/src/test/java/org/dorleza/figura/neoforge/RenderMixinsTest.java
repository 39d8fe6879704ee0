/*
 * Checks what the render mixins add to the vanilla submit pipeline. It covers avatar submissions
 * in the node storage, pre- and post-render callbacks moving from models and display contexts onto
 * the submits built from them, nameplate customization inside submitNameTag, and the elytra wing
 * accessor. scriptedAvatar and nameTag build the shared fixtures. Configs.ENTITY_NAMEPLATE and
 * AvatarManager.panic are static state read during nameplate submission, so the parameterized test
 * restores them in a finally block.
 */
package org.dorleza.figura.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.equipment.ElytraModel;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.dorleza.figura.avatar.Avatar;
import org.dorleza.figura.avatar.AvatarManager;
import org.dorleza.figura.config.Configs;
import org.dorleza.figura.ducks.CameraRenderStateExtension;
import org.dorleza.figura.ducks.FiguraSubmitCallBackExtension;
import org.dorleza.figura.ducks.NodeCollectorExtension;
import org.dorleza.figura.ducks.SubmitNodeCollectionExtension;
import org.dorleza.figura.lua.api.nameplate.EntityNameplateCustomization;
import org.dorleza.figura.math.vector.FiguraVec3;
import org.dorleza.figura.mixin.render.layers.elytra.ElytraModelAccessor;
import org.dorleza.figura.model.rendering.FiguraBufferSource;
import org.dorleza.figura.model.rendering.nodeRenderer.FiguraSubmission;
import org.dorleza.figura.permissions.Permissions;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RenderMixinsTest {
    /**
     * Loads a one-line "main" script so the avatar gets a luaRuntime with nameplate customization.
     * A NAMEPLATE_EDIT level of 0 blocks customization and 1 allows it, as
     * otherNameTagsStayVanilla shows.
     */
    static Avatar scriptedAvatar(int nameplatePermission) {
        CompoundTag scripts = new CompoundTag(), tag = new CompoundTag();
        scripts.putByteArray("main", "print(1)".getBytes());
        tag.put("scripts", scripts);
        Avatar avatar = new Avatar(new UUID(8, 8));
        avatar.load(tag);
        avatar.permissions.insert(Permissions.NAMEPLATE_EDIT, nameplatePermission);
        return avatar;
    }

    @Test
    void avatarModelsLandInTheOrderZeroAvatarPhaseAndRenderThroughTheirRenderer() {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        Avatar avatar = scriptedAvatar(0);
        List<Object> rendered = new ArrayList<>();
        ((NodeCollectorExtension) storage).submitFiguraModel(avatar, new EntityRenderState(), (a, state, buffers) -> {
            rendered.add(List.of(a, buffers.getClass()));
            return null;
        });
        // Order 0 holds the Figura phase, which must be the last of its six phases; rendering its
        // first submission has to call the lambda with the avatar and a FiguraBufferSource.
        SubmitNodeCollection collection = storage.order(0);
        var phase = ((SubmitNodeCollectionExtension) collection).figura$getFiguraPhase();
        assertSame(phase, collection.getAllPhases().get(collection.getAllPhases().size() - 1));
        assertEquals(6, collection.getAllPhases().size());
        ((FiguraSubmission<?>) phase.submitted.get(0)).render(new FiguraBufferSource());
        assertEquals(List.of(List.of(avatar, FiguraBufferSource.class)), rendered);
    }

    @Test
    void renderCallbacksMoveOntoTheFirstSubmitBuilt() {
        // The two pre-callbacks return different values so the list comparison can tell them
        // apart.
        BiFunction<FiguraBufferSource, PoseStack, Boolean> modelPre = (b, p) -> true, rootPre = (b, p) -> false;
        Runnable post = () -> { };
        Model.Simple model = new Model.Simple(new ModelPart(Map.of()));
        ((FiguraSubmitCallBackExtension) model).figura$addPreRenderingCallback(modelPre);
        ((FiguraSubmitCallBackExtension) model.root()).figura$addPreRenderingCallback(rootPre);
        ((FiguraSubmitCallBackExtension) model).figura$addPostRenderingCallback(post);
        SubmitNodeCollection collection = new SubmitNodeCollection();
        // A nonzero outline color, 0xFF00FF, makes a second submit at index 1 that carries that
        // color. Callbacks go only onto the first submit, with the model's callbacks before its
        // root's. They are moved, not copied, so the model's own list is empty afterwards.
        collection.submitModel(model, new Object(), new PoseStack(), new RenderType("solid"), 0, 0, -1, null, 0xFF00FF, null);
        var main = (FiguraSubmitCallBackExtension) collection.models.submitted.get(0);
        var outline = (FiguraSubmitCallBackExtension) collection.models.submitted.get(1);
        assertEquals(0xFF00FF, ((ModelFeatureRenderer.Submit<?>) collection.models.submitted.get(1)).outlineColor());
        assertEquals(List.of(modelPre, rootPre), main.figura$getPreRenderingCallbacks());
        assertEquals(List.of(post), main.figura$getPostRenderingCallbacks());
        assertEquals(List.of(), outline.figura$getPreRenderingCallbacks());
        assertEquals(List.of(), ((FiguraSubmitCallBackExtension) model).figura$getPreRenderingCallbacks());

        ((FiguraSubmitCallBackExtension) (Object) ItemDisplayContext.GUI).figura$addPostRenderingCallback(post);
        collection.submitItem(new PoseStack(), ItemDisplayContext.GUI, 0, 0, 0);
        assertEquals(List.of(post), ((FiguraSubmitCallBackExtension) collection.items.submitted.get(0)).figura$getPostRenderingCallbacks());
        assertEquals(List.of(), ((FiguraSubmitCallBackExtension) (Object) ItemDisplayContext.GUI).figura$getPostRenderingCallbacks());
        collection.submitItem(new PoseStack(), ItemDisplayContext.GUI, 0, 0, 0);
        assertEquals(List.of(), ((FiguraSubmitCallBackExtension) (Object) ((ItemFeatureRenderer.Submit) collection.items.submitted.get(1)).displayContext()).figura$getPreRenderingCallbacks());
    }

    /**
     * Marks the camera state as rendering a name tag for the avatar and submits at height 2. It
     * then asserts that submitNameTag cleared the avatar, so a later tag does not inherit a stale
     * one.
     */
    static SubmitNodeCollection nameTag(Avatar avatar, String name, boolean seeThrough, CameraRenderState camera) {
        var state = (CameraRenderStateExtension) camera;
        state.figura$setAvatar(avatar);
        state.figura$setRenderingNameTag(true);
        SubmitNodeCollection collection = new SubmitNodeCollection();
        collection.submitNameTag(new PoseStack(), new Vec3(0, 2, 0), 0, Component.literal(name), seeThrough, 7, camera);
        assertEquals(null, state.figura$getAvatar(), "the camera state is reset");
        return collection;
    }

    /**
     * Reads only the translation column of the submitted pose matrix.
     */
    static Vector3f translation(NameTagFeatureRenderer.Submit submit) {
        return submit.pose().getTranslation(new Vector3f());
    }

    @Test
    void customNameTagsMoveScaleSplitAndRestyle() {
        // Customization needs the config at 1, no panic and permission 1; each test case below
        // switches off exactly one of these.
        Configs.ENTITY_NAMEPLATE.value = 1;
        AvatarManager.panic = false;
        Avatar avatar = scriptedAvatar(1);
        EntityNameplateCustomization custom = avatar.luaRuntime.nameplate.ENTITY;
        custom.setPivot(FiguraVec3.of(1, 2, 3));
        custom.setPos(FiguraVec3.of(1, 0, 0));
        custom.setScale(FiguraVec3.of(2, 2, 1));
        CameraRenderState camera = new CameraRenderState();
        // Trace: the pivot (1,2,3) replaces the anchor. The position (1,0,0) is turned by the
        // 90-degree Y rotation to (0,0,-1), giving (1,2,2). The x scale is 2 times the vanilla
        // 0.025, which is 0.05.
        camera.orientation.rotationY((float) Math.toRadians(90));
        var single = (NameTagFeatureRenderer.Submit) nameTag(avatar, "top\n\nbottom", false, camera).nameTags.submitted.get(0);
        Vector3f t = translation(single);
        assertEquals(1f, t.x, 1e-4);
        assertEquals(2f, t.y, 1e-4);
        assertEquals(2f, t.z, 1e-4, "the position applies after the rotation");
        assertEquals(0.05f, single.pose().getScale(new Vector3f()).x, 1e-4);

        // The blank line in "top\n\nbottom" is not submitted but still takes a row. The two lines
        // sit 20 apart, top at -20 and bottom at 0.
        var lines = nameTag(avatar, "top\n\nbottom", false, new CameraRenderState()).nameTags.submitted;
        assertEquals(List.of("top", "bottom"), lines.stream().map(s -> ((NameTagFeatureRenderer.Submit) s).text().getString()).toList());
        assertEquals(List.of(-20f, 0f), lines.stream().map(s -> ((NameTagFeatureRenderer.Submit) s).y()).toList());
        // A single line with this name gets y -10 rather than 0.
        assertEquals(-10f, ((NameTagFeatureRenderer.Submit) nameTag(avatar, "deadmau5", false, new CameraRenderState()).nameTags.submitted.get(0)).y());

        // With light 15, a background and outline on, the text goes to the text list with outline
        // color 0xFF202020 and no shadow, and nothing goes to plain name tags. Because seeThrough
        // is true, the background submit lands in nameTagsSeeThrough, carrying the custom color
        // and light.
        custom.light = 15;
        custom.background = 0x11223344;
        custom.outline = true;
        SubmitNodeCollection outlined = nameTag(avatar, "name", true, new CameraRenderState());
        var text = (TextFeatureRenderer.Submit) outlined.texts.submitted.get(0);
        assertEquals(List.of(0xFF202020, false, 15), List.of(text.outlineColor(), text.dropShadow(), text.lightCoords()));
        assertEquals(List.of(), outlined.nameTags.submitted);
        var seeThrough = (NameTagFeatureRenderer.Submit) outlined.nameTagsSeeThrough.submitted.get(0);
        assertEquals(List.of(0x11223344, 15), List.of(seeThrough.backgroundColor(), seeThrough.lightCoords()));
        // With shadow instead of outline, the text submit has outline color 0 and a drop shadow.
        custom.outline = false;
        custom.shadow = true;
        text = (TextFeatureRenderer.Submit) nameTag(avatar, "name", true, new CameraRenderState()).texts.submitted.get(0);
        assertEquals(List.of(0, true), List.of(text.outlineColor(), text.dropShadow()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"no permission", "config off", "panic"})
    void otherNameTagsStayVanilla(String why) {
        Avatar avatar = scriptedAvatar(why.equals("no permission") ? 0 : 1);
        avatar.luaRuntime.nameplate.ENTITY.setPivot(FiguraVec3.of(1, 2, 3));
        Configs.ENTITY_NAMEPLATE.value = why.equals("config off") ? 0 : 1;
        AvatarManager.panic = why.equals("panic");
        try {
            // The vanilla path keeps a single submit with the newline intact. Its y is 2.5, the
            // submitted height 2 plus 0.5, and the pivot's 2 is ignored.
            var submits = nameTag(avatar, "a\nb", false, new CameraRenderState()).nameTags.submitted;
            assertEquals(1, submits.size());
            var submit = (NameTagFeatureRenderer.Submit) submits.get(0);
            assertEquals("a\nb", submit.text().getString());
            assertEquals(2.5f, translation(submit).y, 1e-4);
        } finally {
            Configs.ENTITY_NAMEPLATE.value = 1;
            AvatarManager.panic = false;
        }
    }

    @Test
    void elytraWingsAreExposed() {
        ModelPart left = new ModelPart(Map.of()), right = new ModelPart(Map.of());
        // ElytraModel takes its wings from the children named left_wing and right_wing; the
        // accessor must return those same instances.
        ElytraModel model = new ElytraModel(new ModelPart(Map.of("left_wing", left, "right_wing", right)));
        assertSame(left, ((ElytraModelAccessor) model).getLeftWing());
        assertSame(right, ((ElytraModelAccessor) model).getRightWing());
        assertTrue(model instanceof FiguraSubmitCallBackExtension);
    }
}

package com.valderio.phone;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

/**
 * Hooks other mods can use.
 */
public final class PhoneApi {

  /**
   * Enabled until a mod sets a supplier. It is volatile so a supplier set on one thread is seen by
   * checks on another.
   */
  private static volatile BooleanSupplier basicPhone = () -> true;

  private PhoneApi() {
  }

  /**
   * Sets what decides whether the basic phone is enabled. The supplier is asked again on every check.
   */
  public static void basicPhone(BooleanSupplier enabled) {
    // Replaces any earlier supplier, so only the last one set counts.
    basicPhone = enabled;
  }

  public static boolean basicPhoneEnabled() {
    return basicPhone.getAsBoolean();
  }

  /**
   * Recipe condition {"type":"isaacphone:basic_phone"} that holds while the basic phone is enabled.
   */
  public record BasicPhoneCondition() implements ICondition {
    public static final ResourceLocation ID = IsaacPhone.id("basic_phone");

    @Override
    public ResourceLocation getID() {
      return ID;
    }

    @Override
    public boolean test(IContext context) {
      // Recipe conditions are tested when recipes load, so a change in the supplier only shows
      // after a reload.
      return basicPhoneEnabled();
    }
  }

  public enum BasicPhoneSerializer implements IConditionSerializer<BasicPhoneCondition> {
    INSTANCE;

    /**
     * The condition has no fields, so nothing beyond its type is written.
     */
    @Override
    public void write(JsonObject json, BasicPhoneCondition condition) {
    }

    @Override
    public BasicPhoneCondition read(JsonObject json) {
      return new BasicPhoneCondition();
    }

    @Override
    public ResourceLocation getID() {
      return BasicPhoneCondition.ID;
    }
  }
}

/*
 * Implements Validator by delegating to Guava's Preconditions, so a false expression throws
 * IllegalArgumentException from checkArgument and IllegalStateException from checkState.
 */
package com.pelviza.rci;

import com.google.common.base.Preconditions;

/**
 * Validator that throws through Guava's Preconditions when a check fails.
 */
public class JunitValidator implements Validator {
  @Override
  public void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    // Chooses the Guava overload by which inputs are null: a null template gives an exception with
    // no message, and a template with null args becomes the message without formatting.
    if (errorMessageTemplate != null && errorMessageArgs != null) {
      Preconditions.checkArgument(expression, errorMessageTemplate, errorMessageArgs);
    } else if (errorMessageTemplate != null){
      Preconditions.checkArgument(expression, errorMessageTemplate);
    } else {
      Preconditions.checkArgument(expression);
    }
  }

  @Override
  public void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (errorMessageTemplate != null && errorMessageArgs != null) {
      Preconditions.checkState(expression, errorMessageTemplate, errorMessageArgs);
    } else if (errorMessageTemplate != null){
      Preconditions.checkState(expression, errorMessageTemplate);
    } else {
      Preconditions.checkState(expression);
    }
  }
}

package com.pelviza.rci;

/**
 * Interface for various types of validation supported by RCI.
 */
public interface Validator {

  /**
   * Checks that a state is valid; implementations decide how a failure is reported.
   */
  void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs);

  /**
   * Checks that an argument/parameter is valid; implementations decide how a failure is reported.
   */
  void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs);

}

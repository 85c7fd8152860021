/*
 * Lists integer status codes as public static final constants in three families, each with an
 * error base, errors numbered upward from it, and a warning base. Each error equals its family's
 * E_BASE plus a small index. Consecutive error bases and consecutive warning bases are both 16384
 * apart.
 */
package ex.spec;

public class FgenErrors {
  /**
   * Errors in this family are base + 1 to base + 5; IVIFGEN_E_WFM_IN_USE, for example, is
   * -2147090432 + 5.
   */
  public static final int IVIFGEN_E_BASE = -2147090432;

  public static final int IVIFGEN_E_NO_SEQS_AVAILABLE = -2147090431;

  public static final int IVIFGEN_E_NO_WFMS_AVAILABLE = -2147090430;

  public static final int IVIFGEN_E_SEQ_IN_USE = -2147090429;

  public static final int IVIFGEN_E_TRIGGER_NOT_SOFTWARE = -2147090428;

  public static final int IVIFGEN_E_WFM_IN_USE = -2147090427;

  /**
   * Every warning base is positive and every error constant is negative, so for these values a
   * sign test tells the two kinds apart.
   */
  public static final int IVIFGEN_W_BASE = 393216;

  /**
   * Lies 16384 above IVIFGEN_E_BASE; its errors are base + 1 to base + 3.
   */
  public static final int VTEXFGEN_E_BASE = -2147074048;

  public static final int VTEXFGEN_E_HANDLE_LOOP_COUNT_NOT_MATCH = -2147074047;

  public static final int VTEXFGEN_E_INVALID_LOOP_COUNT = -2147074046;

  public static final int VTEXFGEN_E_INVALID_ARB_WAVEFORM_DATA = -2147074045;

  public static final int VTEXFGEN_W_BASE = 409600;

  /**
   * Another 16384 higher; its errors run from base + 1 (FWFGEN_E_NOT_SUPPORTED) to base + 31
   * (FWFGEN_E_INVALID_REPEAT_COUNT).
   */
  public static final int FWFGEN_E_BASE = -2147057664;

  public static final int FWFGEN_E_NOT_SUPPORTED = -2147057663;

  public static final int FWFGEN_E_NOT_IMPLEMENTED = -2147057662;

  public static final int FWFGEN_E_INVALID_VALUE = -2147057661;

  public static final int FWFGEN_E_UNKNOWN_CHANNEL_NAME = -2147057660;

  public static final int FWFGEN_E_PARSE_ERROR = -2147057659;

  public static final int FWFGEN_E_UNKNOWN_CALIBRATION_TYPE = -2147057658;

  public static final int FWFGEN_E_INCORRECT_PASSWORD = -2147057657;

  public static final int FWFGEN_E_CAL_DOES_NOT_EXIST = -2147057656;

  public static final int FWFGEN_E_INVALID_CONFIG_NAME = -2147057655;

  public static final int FWFGEN_E_CONFIG_NOT_FOUND = -2147057654;

  public static final int FWFGEN_E_CANNOT_SAVE_CAL = -2147057653;

  public static final int FWFGEN_E_CANNOT_SAVE_CONFIG = -2147057652;

  public static final int FWFGEN_E_OUT_OF_MEMORY = -2147057651;

  public static final int FWFGEN_E_CONFIG_ALREADY_EXISTS = -2147057650;

  public static final int FWFGEN_E_INVALID_RANGE = -2147057649;

  public static final int FWFGEN_E_WAVEFORM_IN_USE = -2147057648;

  public static final int FWFGEN_E_SEQUENCE_IN_USE = -2147057647;

  public static final int FWFGEN_E_INCONSISTENT_STATE = -2147057646;

  public static final int FWFGEN_E_INVALID_WAVEFORM = -2147057645;

  /**
   * Ends like IVIFGEN_E_NO_WFMS_AVAILABLE but holds a different value, so a comparison against one
   * does not match the other.
   */
  public static final int FWFGEN_E_NO_WFMS_AVAILABLE = -2147057644;

  public static final int FWFGEN_E_WAVEFORM_TOO_SMALL = -2147057643;

  public static final int FWFGEN_E_WAVEFORM_NOT_QUANTUM = -2147057642;

  public static final int FWFGEN_E_INVALID_SEQUENCE = -2147057641;

  public static final int FWFGEN_E_NO_SEQS_AVAILABLE = -2147057640;

  public static final int FWFGEN_E_SEQUENCE_TOO_SMALL = -2147057639;

  public static final int FWFGEN_E_INVALID_CONFIGURATION = -2147057638;

  public static final int FWFGEN_E_NO_WAVEFORM = -2147057637;

  public static final int FWFGEN_E_GENERATING = -2147057636;

  public static final int FWFGEN_E_EXTERNAL_CLOCK = -2147057635;

  public static final int FWFGEN_E_SAMPLE_RATE = -2147057634;

  public static final int FWFGEN_E_INVALID_REPEAT_COUNT = -2147057633;

  public static final int FWFGEN_W_BASE = 425984;

  /**
   * The private constructor prevents instantiation, since the class holds only constants.
   */
  private FgenErrors() {
  }
}

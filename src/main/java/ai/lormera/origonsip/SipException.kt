package ai.lormera.origonsip

/** Thrown when a native PJSIP call returns a non-zero status code. */
class SipException(operation: String, val code: Int) :
    Exception("SIP $operation failed (pj_status_t $code)")

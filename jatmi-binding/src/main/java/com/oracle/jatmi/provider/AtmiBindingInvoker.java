/*
 * Turns one invocation message for one operation into a Tuxedo ATMI service call and turns the
 * reply back into a message. On its first use, determineServiceCallParameters works out the target
 * service name and the input, output and error buffer types from the binding settings and caches
 * them. invoke then checks those buffer types, sets up a fresh TuxedoConversion, applies
 * encryption policies to the arguments, converts them to a typed buffer and passes it to doTPCALL.
 * doTPCALL gets a session from the provider set by setProviderHandler and does either a reply-less
 * tpacall or a blocking tpcall. Errors come back as AtmiBindingException fault bodies, not as
 * thrown exceptions, and shutdown moves the shared state to SHUTDOWN so that later calls are
 * refused.
 */
package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.AtmiBindingException;
import com.oracle.jatmi.JatmiLogger;
import com.oracle.jatmi.provider.policy.EncryptionPolicyHandler;
import com.oracle.jatmi.transform.TuxedoConversion;

import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.policy.PolicySet;
import org.apache.tuscany.sca.policy.PolicySetAttachPoint;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.tsession;

/**
 * One instance serves a single operation of a single binding, and it keeps its resolved target
 * settings in fields that every later invoke on the same instance reuses.
 */
class AtmiBindingInvoker implements Invoker {
    /* AtmiBindingInvoker States */
    public static final int NOCONN = 0;
    public static final int CONN = 1;
    public static final int INTPCALL = 2;
    public static final int SHUTDOWN = 3;

    /**
     * Provider that hands out sessions; setProviderHandler sets it, and doTPCALL sets it back to
     * null when releaseWSCSession returns true, after which calls fail with TPESYSTEM until a
     * provider is set again.
     */
    private AtmiReferenceBindingProvider myARBP = null;
    private AtmiBinding myBinding = null;
    private Operation operation = null;
    /**
     * Base Tuxedo service name, set through setTuxedoServiceName; outside map mode the target
     * service name is built from it.
     */
    private String serviceName = null;

    /**
     * Moves from NOCONN to CONN on the first call that gets a session, and to SHUTDOWN through
     * shutdown(); the changes are made under the write lock and the check in invoke uses the read
     * lock.
     */
    private int state = NOCONN;
    /**
     * Set to true only at the very end of a successful determineServiceCallParameters; while it
     * stays false, each invoke tries to resolve again.
     */
    private boolean resolved = false;
    /**
     * Guards state changes: invoke and doTPCALL read under r or check before locking, while
     * doTPCALL's NOCONN-to-CONN step and shutdown write under w.
     */
    ReentrantReadWriteLock myLock = null;
    Lock r = null;
    Lock w = null;

    /* For TPCALL */
    String myServiceType = null;
    /**
     * Operation name used as the key for looking up per-method settings in the binding.
     */
    String methodName = null;

    // Return Type Class 
    Class retType;
    Class errRetType;

    /**
     * Filled in by determineServiceCallParameters; a buffer type may take the form "TYPE/SUBTYPE",
     * which invoke splits on every call.
     */
    String targetServiceName = null;
    String targetInbufType = null;
    String targetOutbufType = null;
    String targetErrbufType = null;
    String targetServiceType = null;
    /**
     * View and field table class lists read once from the binding and handed to the converter on
     * each invoke, even when they are null.
     */
    String viewClasses = null;
    String viewClasses32 = null;
    String fieldTables = null;
    String fieldTables32 = null;

    /**
     * Only copies the configuration and creates the locks; resolving the target waits until
     * setTuxedoServiceName or the first invoke.
     */
    AtmiBindingInvoker(AtmiBinding abinding, Operation op) {
        myBinding = abinding;
        operation = op;

        myServiceType = myBinding.getServiceType();
        methodName = operation.getName();

        viewClasses = myBinding.getViewFiles();
        viewClasses32 = myBinding.getViewFiles32();
        fieldTables = myBinding.getFieldTables();
        fieldTables32 = myBinding.getFieldTables32();

        myLock = new ReentrantReadWriteLock();
        r = myLock.readLock();
        w = myLock.writeLock();
    }

    /**
     * Never throws for call failures: each failure path puts an AtmiBindingException into the
     * message's fault body and returns the same message, and success puts the converted reply or
     * null into the body.
     */
    public Message invoke(Message msg) {
        String errorMsg = null;

        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke", "> (msg " + msg
                + ")");

        // Checks for shutdown under the read lock so that a shutdown in progress is seen; calls
        // that get past this point are checked again in doTPCALL.
        r.lock();
        if (this.state == SHUTDOWN) {
            r.unlock();
            JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                    "<* (10) return with invalid state.");

            errorMsg = "ERROR: Binding already terminated, "
                    + "service not available anymore";
            AtmiBindingException abe = new AtmiBindingException(TPException.TPESYSTEM,
                    errorMsg);
            msg.setFaultBody(abe);
            return msg;
        }
        r.unlock();
        int invokeFlags = 0;
        TypedBuffer toBeSendBuf = null;
        Reply my_reply = null;

        // A converter made for each call keeps that call's buffer types, subtype and error-return
        // mode out of other invocations.
        TuxedoConversion xform = new TuxedoConversion();

        Object retValue = null;
        int tpurcode = 0;
        int tperrno = 0;
        boolean rethrown = false;
        String inSubType = null;
        String outSubType = null;
        String errSubType = null;

        // Resolves lazily when setTuxedoServiceName did not resolve or failed; a failure here,
        // such as an operation missing from the map, becomes the fault body.
        if (resolved != true) {
            try {
                determineServiceCallParameters();
            } catch (AtmiBindingException abe) {
                msg.setFaultBody(abe);
                JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                        "< (50) return with invalid state.");
                return msg;
            }
        }

        // First phase: checks and sets up the conversion without touching Tuxedo, so a bad
        // configuration fails before any network call.
        try {
            // Check input, output, and error buffer type
            // view/view32/x_c_type/x_common may carry a subtype: type/subtype
            String inBufType = targetInbufType;
            String outBufType = targetOutbufType;
            String errBufType = targetErrbufType;
            JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "Input Buffer Type: " + inBufType);
             JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "Output Buffer Type: " + outBufType);
            JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "Error Buffer Type: " + errBufType);
            
            // Parse the input buffer type
            if (inBufType == null) {
                // A missing input buffer type defaults to STRING.
                inBufType = "STRING";
            } else {
                // StringTokenizer skips empty tokens: "VIEW32/myview" gives 2 tokens (type VIEW32,
                // subtype myview), "STRING" gives 1 and stays as it is, "A/B/C" gives 3 and is
                // rejected, and "VIEW/" gives 1, so the whole "VIEW/" later fails the buffer type
                // check.
                StringTokenizer st = new StringTokenizer(inBufType, "/");
                int count = st.countTokens();
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "inBufType:" + inBufType + ", count: " + count);
                if (count > 2) {
                    Object[] objs = new Object[1];
                    objs[0] = inBufType;
                    JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0023", objs);
                    AtmiBindingException abe =
                            new AtmiBindingException(TPException.TPEINVAL,
                                    "ERROR: Incorrect syntax (" + inBufType + ") for input buffer type.");
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (60) return with fault message");
                    return msg;
                } else if (count == 2) {
                    inBufType = st.nextToken();
                    inSubType = st.nextToken();
                    // Only VIEW, VIEW32, X_C_TYPE and X_COMMON may carry a subtype; for example
                    // "FML/x" is rejected here with TPEINVAL.
                    if (!isValidViewType(inBufType)) {
                        Object[] objs = new Object[1];
                        objs[0] = inBufType;
                        JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0024", objs);
                        AtmiBindingException abe =
                                new AtmiBindingException(TPException.TPEINVAL,
                                        "ERROR: The \"/\" is not allowed in input buffer " +
                                                "type \"" + inBufType +"\".");
                        msg.setFaultBody(abe);
                        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke", "< (70) return with fault msg");
                        return msg;
                    }
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "inBufType: " + inBufType + ", inSubType: " + inSubType);
                }
            }
            
            // Parse the output buffer type
            if (outBufType == null) {
                // The output buffer type is parsed by the same rules as the input type, and STRING
                // is the default when it is null.
                outBufType = "STRING";
            }
            else {
                // Same split as for the input: at most one slash, and a subtype only after a
                // view-like type.
                StringTokenizer st = new StringTokenizer(outBufType, "/");
                int count = st.countTokens();
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "outBufType:" + outBufType + ", count: " + count);
                if (count > 2) {
                    Object[] objs = new Object[1];
                    objs[0] = outBufType;
                    JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0025", objs);
                    AtmiBindingException abe =
                            new AtmiBindingException(TPException.TPEINVAL,
                                    "ERROR: Incorrect syntax (" + outBufType + ") for output buffer type.");
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (80) return with fault msg");
                    return msg;
                } else if (count == 2) {
                    outBufType = st.nextToken();
                    outSubType = st.nextToken();
                    if (!isValidViewType(outBufType)) {
                        Object[] objs = new Object[1];
                        objs[0] = outBufType;
                        JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0026", objs);
                        AtmiBindingException abe =
                                new AtmiBindingException(TPException.TPEINVAL,
                                        "ERROR: The \"/\" is not allowed in output buffer " +
                                                "type \"" + outBufType +"\".");
                        msg.setFaultBody(abe);
                        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke", "< (90) return with fault msg");
                        return msg;
                    }
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "outBufType: " + outBufType + ", outSubType: " + outSubType);
                }
            }
            
            // Parse the error buffer type
            if (errBufType == null) {
                // The error buffer type is parsed by the same rules, and STRING is the default
                // when it is null.
                errBufType = "STRING";
            }
            else {
                // Same split as for the input and output types.
                StringTokenizer st = new StringTokenizer(errBufType, "/");
                int count = st.countTokens();
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "errBufType:" + errBufType + ", count: " + count);
                if (count > 2) {
                    Object[] objs = new Object[1];
                    objs[0] = errBufType;
                    JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0027", objs);
                    AtmiBindingException abe =
                            new AtmiBindingException(TPException.TPEINVAL,
                                    "ERROR: Incorrect syntax (" + errBufType + ") for error buffer type.");
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (100) return with fault msg");
                    return msg;
                } else if (count == 2) {
                    errBufType = st.nextToken();
                    errSubType = st.nextToken();
                    if (!isValidViewType(errBufType)) {
                        Object[] objs = new Object[1];
                        objs[0] = errBufType;
                        JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0028", objs);
                        AtmiBindingException abe =
                                new AtmiBindingException(TPException.TPEINVAL,
                                        "ERROR: The \"/\" is not allowed in error buffer " +
                                                "type \"" + errBufType +"\".");
                        msg.setFaultBody(abe);
                        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke", "< (110) return with fault msg");
                        return msg;
                    }
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "errBufType: " + errBufType + ", errSubType: " + errSubType);
                }
            }
            
            // Check the buffer types
            if (!isValidBufferType(inBufType)) {
                // Only the base type, with any subtype already removed, is checked against the
                // allowed list; the subtype text itself is not checked.
                Object[] objs = new Object[1];
                objs[0] = inBufType;
                JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0029", objs);
                AtmiBindingException abe =
                        new AtmiBindingException(TPException.TPEINVAL,
                                "Invalid input buffer type \"" + inBufType + "\" " +
                                        "specified.");
                msg.setFaultBody(abe);
                JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                        "< (120) return with fault msg");
                return msg;
            }
            if (!isValidBufferType(outBufType)) {
                Object[] objs = new Object[1];
                objs[0] = outBufType;
                JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0030", objs);
                AtmiBindingException abe =
                        new AtmiBindingException(TPException.TPEINVAL,
                                "Invalid output buffer type \"" + outBufType + "\" " +
                                        "specified.");
                msg.setFaultBody(abe);
                JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                        "< (130) return with fault msg");
                return msg;
            }
            if (!isValidBufferType(errBufType)) {
                Object[] objs = new Object[1];
                objs[0] = errBufType;
                JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0031", objs);
                AtmiBindingException abe =
                        new AtmiBindingException(TPException.TPEINVAL,
                                "Invalid error buffer type \"" + errBufType + "\" " +
                                        "specified.");
                msg.setFaultBody(abe);
                JatmiLogger.logTrace("AtmiBindingInvoker", "invoke", "< (140) return with fault msg");
                return msg;
            }
            
            // Check the service type
            if (!isValidServiceType(targetServiceType)) {
                // A null service type passes this check and is treated as request/response further
                // down.
                Object[] objs = new Object[1];
                objs[0] = targetServiceType;
                JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0032", objs);
                AtmiBindingException abe =
                        new AtmiBindingException(TPException.TPEINVAL,
                                "Invalid service type \"" + targetServiceType + "\" " +
                                        "specified.");
                msg.setFaultBody(abe);
                JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                        "< (150) return with fault msg");
                return msg;
            }

            // Set to TuxedoConversion
            xform.setInputBufferType(inBufType);
            xform.setOutputBufferType(outBufType);
            xform.setErrorBufferType(errBufType);
            // Set the view file and field table classes
            if (viewClasses != null) {
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "View Classes: " + viewClasses);
            }
            if (viewClasses32 != null) {
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "View Classes32: " + viewClasses32);
            }
            // View and field table lists are always passed on, null included, so the converter
            // gets this binding's values each time.
            xform.setViewFiles(viewClasses);
            xform.setViewFiles32(viewClasses32);
            if (fieldTables != null) {
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "Field Table Classes: " + fieldTables);
            }
            if (fieldTables32 != null) {
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", "Field Table Classes32: " + fieldTables32);
            }
            xform.setFldClasses(fieldTables);
            xform.setFldClasses32(fieldTables32);
        }
        catch(Exception e) {
            // A TPException keeps its tperrno and tpurcode in the fault; any other exception is
            // reported as TPESYSTEM with its message.
            JatmiLogger.logExceptionWarn("AtmiBindingInvoker", "invoke",
                    "JBE_0033", e);
            e.printStackTrace();
            AtmiBindingException abe;
            if (e instanceof TPException) {
                TPException tpe = (TPException)e;
                abe = new AtmiBindingException(tpe.gettperrno(), 
                                    tpe.gettpurcode(), tpe.getMessage());
            }
            else {
                abe = new AtmiBindingException(TPException.TPESYSTEM, e.getMessage());
            }
            msg.setFaultBody(abe);
            JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                    "< (160) return with fault");
            return msg;
        }

        // Second phase: converts the arguments, calls Tuxedo and maps the reply or the error.
        try {
            JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", 
                    "Passing thro invoker...");

            // The message body holds the operation arguments as an Object array; encryption
            // policies act on this array before it is converted.
            Object[] args = (Object[]) msg.getBody();
            // Each policy set attached to the binding is applied in turn, with a new
            // EncryptionPolicyHandler each time; the binding is cast to PolicySetAttachPoint for
            // this.
            for (PolicySet policySet : ((PolicySetAttachPoint) myBinding).getPolicySets()) {
                new EncryptionPolicyHandler().applyPolicy(args, policySet);
            }

            // Only the input subtype goes to the converter, and only when the configured type had
            // one.
            if (inSubType != null) {
                xform.setInSubType(inSubType);
            }
            toBeSendBuf = xform.processSendBuffer(args);

            JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", 
                    "ServiceType: " + targetServiceType);

            // A null service type or "requestresponse" (in any case) takes the blocking path;
            // "oneway" sends with no reply.
            if ((targetServiceType != null) && 
                    !targetServiceType.equalsIgnoreCase("requestresponse")) {
                if (targetServiceType.equalsIgnoreCase("oneway")) {
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", 
                            "TPNORPLY");

                    // TPNOREPLY | TPNOTRAN
                    invokeFlags |= 0xc;
                    // The flags 0xc include bit 4, so doTPCALL takes its tpacall branch and
                    // returns no reply.
                    try {
                        doTPCALL(targetServiceName, toBeSendBuf, invokeFlags);
                    } catch (TPException e) {
                        e.printStackTrace();
                        JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", 
                                "TPNORPLY: TPException");

                        // When the operation declares no fault types, the error is thrown instead;
                        // the outer handlers below catch it and put it into the fault body.
                        List<DataType> faultTypes = operation.getFaultTypes();
                        if (faultTypes.size() == 0) {
                            rethrown = true;
                            throw new AtmiBindingException(e.gettperrno(), 
                                            e.gettpurcode(), e.getMessage());
                        }

                        // With declared fault types, the fault keeps the Tuxedo error number and
                        // user return code, and the message gets a "TPException:" prefix or a
                        // fixed text when it is null.
                        tperrno = e.gettperrno();
                        tpurcode = e.gettpurcode();

                        String faultMsg = e.getMessage();

                        AtmiBindingException abe;
                        if (faultMsg == null) {

                            abe = new AtmiBindingException(tperrno, tpurcode, 
                                            "TPException occurred without message.");
                        } else {

                            abe = new AtmiBindingException(tperrno, tpurcode,
                                            ("TPException:" + faultMsg));
                        }

                        msg.setFaultBody(abe);
                        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                                "< (190) return with fault message.");
                        return msg;
                    } // end catch (TPException e)

                    // A one-way call that succeeds yields a null body.
                    msg.setBody(null);
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke", 
                            "TPNORPLY: return null");
                }
                else {
                    Object[] objs = new Object[1];
                    objs[0] = targetServiceType;
                    JatmiLogger.logWarning("AtmiBindingInvoker", "invoke", "JBE_0034", objs);
                    AtmiBindingException abe =
                            new AtmiBindingException(TPException.TPEINVAL,
                                    "Invalid service type \"" + targetServiceType + "\" " +
                                            "specified.");
                    msg.setFaultBody(abe);
                }
            }
            else { 
                // The reply is converted to the operation's output physical type, which is cast to
                // Class; an operation with no output type uses Void.class.
                DataType t = operation.getOutputType();
                if (t != null) {
                    retType = (Class) t.getPhysical();
                } else {
                    retType = Void.class;
                }
                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                        "Return Type Class: " + retType.getName());

                JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                        "target service name: " + targetServiceName);
                try {
                    // Flags of 0 select the blocking tpcall path in doTPCALL, which returns the
                    // reply.
                    my_reply = doTPCALL(targetServiceName, toBeSendBuf, 0);
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "GOT REPLY ");
                } catch (TPReplyException e) {
                    // The service replied but reported failure: the failed reply buffer is still
                    // converted and attached as data on the fault, together with its tperrno and
                    // tpurcode.
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",      
                            "TPReplyException: " + e.getMessage());

                    tperrno = e.gettperrno();
                    tpurcode = e.gettpurcode();

                    // Puts the converter into its error-return mode before the failed reply buffer
                    // is converted.
                    xform.setErrorReturn();
                    Object tmpReply = xform.processReplyBuffer(retType, 
                            e.getExceptionReply());

                    AtmiBindingException abe =
                            new AtmiBindingException(tperrno, tpurcode,
                                    "TPReplyException occurred");
                    abe.setData(tmpReply);
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (170) return with fault message.");
                    return msg;
                } // end catch (TPReplyException e)
                catch (TPException e) {
                    // Other Tuxedo errors follow the same rule as the one-way path: thrown when no
                    // fault types are declared, otherwise put into a fault with the error codes.
                    String faultMsg = e.getMessage();
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "TPException: " + faultMsg);
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "TPERRNO: " + e.gettperrno());
                    List<DataType> faultTypes = operation.getFaultTypes();
                    if (faultTypes.size() == 0) {
                        rethrown = true;
                        throw new AtmiBindingException(e.gettperrno(), 
                            e.gettpurcode(), e.getMessage());
                    }

                    tperrno = e.gettperrno();
                    tpurcode = e.gettpurcode();
                    AtmiBindingException abe;
                    if (faultMsg == null) {
                        abe = new AtmiBindingException(tperrno, tpurcode,
                                "TPException occurred without message.");
                    } 
                    else {
                        abe = new AtmiBindingException(tperrno, tpurcode,
                                "TPException:" + faultMsg);
                    }
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (180) return with fault message.");
                    return msg;
                }
                catch (AtmiBindingException abe) {
                    // Raised by doTPCALL when the invoker is shut down, has no provider or cannot
                    // get a session; it is passed on unchanged as the fault.
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "AtmiBindingException: " + abe.getMessage());
                    msg.setFaultBody(abe);
                    JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                            "< (185) return with fault message.");
                    return msg;
                }

                // When the reply is present, its user return code is read and logged and the
                // converted reply becomes the body; when it is null, the body becomes null.
                if (my_reply != null) {
                    tpurcode = my_reply.gettpurcode();
                    JatmiLogger.logDebug("AtmiBindingInvoker", "invoke",
                            "TPURCODE: " + tpurcode);

                    retValue = xform.processReplyBuffer(retType, my_reply);
                    msg.setBody(retValue);
                } else {
                    msg.setBody(null);
                }
            }
        } catch (TPException tpe) {
            tpe.printStackTrace();
            JatmiLogger.logExceptionWarn("AtmiBindingInvoker", "invoke",
                    "JBE_0038", tpe);
            AtmiBindingException abe = new AtmiBindingException(tpe.gettperrno(), 
                                    tpe.gettpurcode(), tpe.getMessage());
            msg.setFaultBody(abe);
        } 
        catch (Exception e) {
            // Any other exception becomes the fault as it is if it is already an
            // AtmiBindingException; otherwise it is wrapped as TPEINVAL.
            JatmiLogger.logExceptionWarn("AtmiBindingInvoker", "invoke",
                    "JBE_0039", e);
            e.printStackTrace();
            msg.setFaultBody(e instanceof AtmiBindingException ? e
                    : new AtmiBindingException(TPException.TPEINVAL, e.getMessage()));
        }

        JatmiLogger.logTrace("AtmiBindingInvoker", "invoke",
                "< (200) return.");
        return msg;
    }

    /**
     * Resolves eagerly once the name is known; a failure leaves resolved unchanged, so when it is
     * still false the next invoke resolves again and reports the error as a fault.
     */
    public void setTuxedoServiceName(String svc_name) {
        serviceName = svc_name;
        // The operation name may not be configured on this binding; the
        // resulting exception needs no action here.
        try {
            determineServiceCallParameters();
        } 
        catch (AtmiBindingException abe) {
            
        }
        JatmiLogger.logDebug("AtmiBindingInvoker", "setTuxedoServiceName",
                "AtmiBindingInvoker.setTuxedoServiceName(" + svc_name + ")");
    }

    /**
     * Case-insensitive check against eleven buffer type names; callers never pass null because a
     * missing type has already defaulted to STRING.
     */
    private boolean isValidBufferType(String type) {
        if (!type.equalsIgnoreCase("CARRAY") && 
                !type.equalsIgnoreCase("X_OCTET") &&
                !type.equalsIgnoreCase("XML") && 
                !type.equalsIgnoreCase("STRING") &&
                !type.equalsIgnoreCase("MBSTRING") && 
                !type.equalsIgnoreCase("VIEW") &&
                !type.equalsIgnoreCase("VIEW32") && 
                !type.equalsIgnoreCase("X_C_TYPE") &&
                !type.equalsIgnoreCase("X_COMMON") && 
                !type.equalsIgnoreCase("FML") &&
                !type.equalsIgnoreCase("FML32")) {
            return false;
        }
        return true;
    }

    /**
     * Lists the only base types that may come before a "/subtype"; the check ignores case.
     */
    private boolean isValidViewType(String type) {
        if (!type.equalsIgnoreCase("VIEW") && !type.equalsIgnoreCase("VIEW32") &&
            !type.equalsIgnoreCase("X_C_TYPE") && !type.equalsIgnoreCase("X_COMMON")) {
            return false;
        }
        return true;
    }
    
    /**
     * Accepts null and, ignoring case, "requestresponse" or "oneway"; any other value is invalid.
     */
    private boolean isValidServiceType(String type) {
        if (type != null) {
            if (!type.equalsIgnoreCase("requestresponse") &&
                    !type.equalsIgnoreCase("oneway")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills in the target service name, service type and buffer types either from the binding's
     * per-target map or from per-method settings that fall back to the binding defaults, then
     * shortens the name to 15 characters and marks the result as resolved.
     */
    private void determineServiceCallParameters() 
                                     throws AtmiBindingException {
        JatmiLogger
                .logTrace("AtmiBindingInvoker", "determineServiceCallParameters", "> ()");

        // legacy changes only how the service name is built outside map mode.
        boolean legacy = myBinding.isLegacy();
        boolean useMap = myBinding.isMap();

        // methodName comes from the constructor, so this fallback takes effect only when it is
        // null.
        if (methodName == null) {
            methodName = operation.getName();
        }
        
        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "Operation name = " + methodName);
        // Map mode: the operation name has to match an entry in the target list exactly, case
        // included; the loop does not stop at a match, so if an entry appears twice the last match
        // supplies the settings.
        if (useMap) {
            List<String> target_list = myBinding.getTargetList();
            boolean found = false;

            for (String target : target_list) {

                JatmiLogger.logDebug("AtmiBindingInvoker",
                        "determineServiceCallParameters", "target = " + target);

                if (target.equals(methodName)) {
                    found = true;

                    /* get svcType/inbuf/outbuf/errbuf by target */
                    targetServiceType = myBinding.getServiceType(target);
                    targetInbufType = myBinding.getInputBufferType(target);
                    targetOutbufType = myBinding.getOutputBufferType(target);
                    targetErrbufType = myBinding.getErrorBufferType(target);

                    targetServiceName = myBinding.getServiceName(target);
                }
            }

            // An operation missing from the map throws TPEINVAL, and resolved stays false.
            if (!found) {
                Object[] objs = new Object[1];
                objs[0] = methodName;          
                JatmiLogger.logWarning("AtmiBindingInvoker",
                        "determineServiceCallParameters", "JBE_0040", objs);
                throw new AtmiBindingException (TPException.TPEINVAL, 
                        new StringBuilder().append("The target method \"").
                            append(methodName).append("\"").
                            append(" is not ").append("configured in composite file.").toString());
            }
        } 
        else { /* not use map, traditional single method */

            // Non-map mode: the per-method settings are used only when the operation name differs
            // from the service name, ignoring case.
            JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                    "this is traditional single method, serviceName = "
                            + serviceName);

            String target = null;

            // For example, with serviceName "TOUPPER", method "toupper" takes the else branch and
            // uses only the binding defaults, while method "echo" looks up the settings for "echo"
            // and falls back to a default wherever one is null.
            if ((methodName != null) && !methodName.equalsIgnoreCase(serviceName)) {
                /* 
                 * We have a method different than the service name set on the
                 * binding; per-method settings fall back to the binding's
                 * defaults.
                 */
                target = methodName;

                targetServiceType = myBinding.getServiceType(methodName);
                if (targetServiceType == null) {
                    targetServiceType = myBinding.getServiceType();
                }

                targetInbufType = myBinding.getInputBufferType(methodName);
                if (targetInbufType == null) {
                    targetInbufType = myBinding.getInputBufferType();
                }

                targetOutbufType = myBinding.getOutputBufferType(methodName);
                if (targetOutbufType == null) {
                    targetOutbufType = myBinding.getOutputBufferType();
                }

                targetErrbufType = myBinding.getErrorBufferType(methodName);
                if (targetErrbufType == null) {
                    targetErrbufType = myBinding.getErrorBufferType();
                }
            }
            else {
                targetServiceType = myBinding.getServiceType();
                targetInbufType = myBinding.getInputBufferType();
                targetOutbufType = myBinding.getOutputBufferType();
                targetErrbufType = myBinding.getErrorBufferType();
            }
           
            JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                    "target = " + target);
            /* otherwise take the target from the binding */
            if ((target == null) && ((target = myBinding.getTarget()) == null)) {
                targetServiceName = serviceName;
            } else {
                if (legacy) {
                    targetServiceName = serviceName;
                } else {
                    StringBuilder sb = new StringBuilder(serviceName);
                    sb.append("/");
                    sb.append(target);
                    targetServiceName = sb.toString();
                }
            }
        }
        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "svcName = " + targetServiceName);

        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "svcType = " + targetServiceType);

        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "inbuf = " + targetInbufType);

        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "outbuf = " + targetOutbufType);

        JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                "errbuf = " + targetErrbufType);

        // Service names are truncated to 15 characters
        if (targetServiceName.length() > 15) {
            // Any name longer than 15 characters keeps only its first 15; for example
            // "TOUPPER/echoMessage" (19) becomes "TOUPPER/echoMes", and warning JBE_0061 logs both
            // the old and the new name.
            String old_svcname = targetServiceName;

            targetServiceName = old_svcname.substring(0, 15);
            JatmiLogger.logDebug("AtmiBindingInvoker", "determineServiceCallParameters",
                    "actual svcName = " + targetServiceName);

            Object[] objs = new Object[2];
            objs[0] = old_svcname;
            objs[1] = targetServiceName;
            JatmiLogger.logWarning("AtmiBindingInvoker", "determineServiceCallParameters",
                    "JBE_0061", objs);
        }

        // Reached only after every step succeeded, so a thrown exception leaves the invoker
        // unresolved.
        resolved = true;

        JatmiLogger.logTrace("AtmiBindingInvoker", "determineServiceCallParameters",
                "< (10) return");
    }

    /**
     * Throws AtmiBindingException for state or session problems, and TPReplyException or
     * TPException for errors raised by the Tuxedo call; invoke handles each of these separately.
     */
    private Reply doTPCALL(String svcname, TypedBuffer sendbuf, int flags)
            throws AtmiBindingException, TPReplyException, TPException {
        tsession session = null;
        Reply rply = null;
        // Keeps the whole call on one provider reference, so the session is released to the
        // provider it came from even if myARBP changes in the meantime.
        AtmiReferenceBindingProvider arbp = myARBP;

        if ((state == SHUTDOWN) || (arbp == null))
            throw new AtmiBindingException(TPException.TPESYSTEM,
                    "ERROR: Illegal state(" + state
                            + ") to call Tuxedo service " + svcname
                            + ", request rejected.");

        // Without a session the call cannot go ahead, and the failure is reported as TPESYSTEM.
        session = arbp.getWSCSession(true);
        if (session == null) {
            throw new AtmiBindingException(TPException.TPESYSTEM,
                    "ERROR: Failed to obtain a session to " + "Tuxedo for binding "
                            + svcname);
        }

        // On the first call the state moves from NOCONN to CONN under the write lock, and SHUTDOWN
        // is checked again so that a shutdown between the checks still wins.
        if (state == NOCONN) {
            w.lock();
            if (state == SHUTDOWN) {
                w.unlock();
                throw new AtmiBindingException(TPException.TPESYSTEM,
                                "ERROR: Illegal state(" + state
                                        + ") to call Tuxedo service " + svcname
                                        + ", request rejected.");
            }
            state = CONN;
            w.unlock();
        }

        // Bit 4 of the flags chooses tpacall, which leaves rply null; otherwise tpcall blocks and
        // returns the reply.
        try {
            // TPNOREPLY
            if ((flags & 4) != 0) {
                JatmiLogger.logDebug("AtmiBindingInvoker", "doTPCALL",
                        "do tpacall(" + svcname + ")");
                session.tpacall(svcname, sendbuf, flags);
            } else {
                JatmiLogger.logDebug("AtmiBindingInvoker", "doTPCALL",
                        "do tpcall(" + svcname + ")");
                rply = session.tpcall(svcname, sendbuf, flags);
            }
        } 
        finally {
            // The session is released even when the call throws; a true result drops the provider,
            // so later calls are rejected at the state check above.
            if (arbp.releaseWSCSession(session))
                myARBP = null;
        }
        return rply;
    }

    /**
     * Taking the write lock waits for any invoke holding the read lock; calls already past their
     * checks run to the end.
     */
    public void shutdown() {
        w.lock();
        state = SHUTDOWN;
        w.unlock();
    }

    /**
     * Has to be called before doTPCALL can succeed, and again after the provider has been dropped
     * on release.
     */
    public void setProviderHandler(AtmiReferenceBindingProvider arbp) {
        this.myARBP = arbp;
    }
}

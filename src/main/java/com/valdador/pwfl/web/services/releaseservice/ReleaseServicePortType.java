/*
 * Describes the operations of a SOAP web service as a JAX-WS endpoint interface, so a runtime can
 * build a client proxy from it or bind an implementation to it. On each call the runtime copies
 * the Java arguments into the request wrapper bean named by @RequestWrapper and marshals it with
 * JAXB into a body element of that local name in the service namespace. It then unmarshals the
 * reply into the response wrapper bean and returns that bean's out element as the method result.
 * The operations fall into groups by shape: boolean login checks; lookups returning ArrayOfString,
 * ArrayOfElementData or String; process creation and archive saves returning int; and testing
 * operations returning String or int. The interface holds no state and enforces no order between
 * calls.
 */
package com.valdador.pwfl.web.services.releaseservice;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

@WebService(name = "ReleaseServicePortType", targetNamespace = "http://services.talrarex.com")
@XmlSeeAlso({
    // Hands ObjectFactory to the JAXB context that the runtime builds for this interface, so
    // element and type classes reachable only through its factory methods are known when messages
    // are marshalled or unmarshalled.
    ObjectFactory.class
})
public interface ReleaseServicePortType {


    // Sends two strings as in0 and in1 and returns the boolean read from out. Wire names come from
    // operationName, the wrapper localNames and the @WebParam names, not from the Java method or
    // parameter names. The Java names can therefore be refactored freely, while the annotation
    // strings must stay in step with the wrapper classes and the remote schema.
    @WebMethod(operationName = "LoginInSystem")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "LoginInSystem", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.LoginInSystem")
    @ResponseWrapper(localName = "LoginInSystemResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.LoginInSystemResponse")
    public boolean loginInSystem(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1);

    // Takes two strings and returns an ArrayOfString. The spelling Indecies in operationName,
    // localName and the class names is part of the wire contract and must be kept as it stands,
    // because XML element names are matched exactly.
    @WebMethod(operationName = "GetArchiveDocClassIndecies")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetArchiveDocClassIndecies", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetArchiveDocClassIndecies")
    @ResponseWrapper(localName = "GetArchiveDocClassIndeciesResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.responses.responses.GetArchiveDocClassIndeciesResponse")
    public ArrayOfString getArchiveDocClassIndecies(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1);

    // Has no parameters, so the request wrapper element carries no children, and the result comes
    // back as an ArrayOfString in out. Adding a parameter here would also need a matching field in
    // the GetIndexesMetaData wrapper class.
    @WebMethod(operationName = "GetIndexesMetaData")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetIndexesMetaData", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetIndexesMetaData")
    @ResponseWrapper(localName = "GetIndexesMetaDataResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetIndexesMetaDataResponse")
    public ArrayOfString getIndexesMetaData();

    // Has the same two-string request shape as loginInSystem and getArchiveDocClassIndecies, but
    // it is a separate operation with its own wrappers. The wrapper localName is what identifies
    // the operation in the message body, so the three cannot share wrapper classes.
    @WebMethod(operationName = "GetTaskDefsForUser")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetTaskDefsForUser", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTaskDefsForUser")
    @ResponseWrapper(localName = "GetTaskDefsForUserResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTaskDefsForUserResponse")
    public ArrayOfString getTaskDefsForUser(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1);

    // Extends the createProcess request with a fifth argument, in4, a primitive boolean. Because
    // it is primitive it can never be null and is always marshalled as true or false. With the
    // same first four arguments, the two operations differ on the wire only in their wrapper
    // element names and this extra child.
    @WebMethod(operationName = "CreateProcess1")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "CreateProcess1", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.CreateProcess1")
    @ResponseWrapper(localName = "CreateProcess1Response", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.CreateProcess1Response")
    public int createProcess1(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        boolean in4);

    // Takes a single string and returns an ArrayOfString. Compare getTaskDefsForUser, which takes
    // two strings, and getTasksForUser, which also takes one.
    @WebMethod(operationName = "GetProcessDefsForUser")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetProcessDefsForUser", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetProcessDefsForUser")
    @ResponseWrapper(localName = "GetProcessDefsForUserResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetProcessDefsForUserResponse")
    public ArrayOfString getProcessDefsForUser(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0);

    // This @WebMethod carries no operationName, so the operation name defaults to the Java method
    // name, testingAcceptActivity, which is why the wrapper localNames here start with a lowercase
    // letter. Renaming this Java method changes the wire operation name, unlike the methods that
    // set operationName. It sends five strings and an ArrayOfString as in5 and returns an int.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingAcceptActivity", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingAcceptActivity")
    @ResponseWrapper(localName = "testingAcceptActivityResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingAcceptActivityResponse")
    public int testingAcceptActivity(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        String in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4,
        @WebParam(name = "in5", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in5);

    // Sends one string and returns a String rather than an array. Unlike the int and boolean
    // results elsewhere, a String result is a reference and can be null, so callers should not
    // assume a value.
    @WebMethod(operationName = "GetPackageId")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetPackageId", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetPackageId")
    @ResponseWrapper(localName = "GetPackageIdResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetPackageIdResponse")
    public String getPackageId(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0);

    // Sends seven strings plus the content as an ArrayOfShort in in7, the same seven-string prefix
    // as saveDocumentInArchive and saveDocumentInArchiveBase64. Only the type of the eighth
    // argument tells the three apart, and each goes to its own operation and wrapper.
    @WebMethod(operationName = "SaveDocumentInArchiveShort")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchiveShort", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveShort")
    @ResponseWrapper(localName = "SaveDocumentInArchiveShortResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.responses.releaseservice.SaveDocumentInArchiveShortResponse")
    public int saveDocumentInArchiveShort(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        String in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4,
        @WebParam(name = "in5", targetNamespace = "http://services.talrarex.com")
        String in5,
        @WebParam(name = "in6", targetNamespace = "http://services.talrarex.com")
        String in6,
        @WebParam(name = "in7", targetNamespace = "http://services.talrarex.com")
        ArrayOfShort in7);

    // Sends three strings, an ArrayOfString and a primitive boolean. The four leading arguments
    // match saveIndeciesInArchive, and the boolean is always present on the wire because a
    // primitive cannot be null.
    @WebMethod(operationName = "SaveIndeciesInArchive1")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveIndeciesInArchive1", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchive1")
    @ResponseWrapper(localName = "SaveIndeciesInArchive1Response", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchive1Response")
    public int saveIndeciesInArchive1(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        boolean in4);

    // The eighth argument is a byte[], which JAXB maps to xs:base64Binary, so the caller passes
    // raw bytes and the runtime base64-encodes them into the request. The whole array is held in
    // memory and encoded into a single request.
    @WebMethod(operationName = "SaveDocumentInArchive")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchive", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchive")
    @ResponseWrapper(localName = "SaveDocumentInArchiveResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveResponse")
    public int saveDocumentInArchive(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        String in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4,
        @WebParam(name = "in5", targetNamespace = "http://services.talrarex.com")
        String in5,
        @WebParam(name = "in6", targetNamespace = "http://services.talrarex.com")
        String in6,
        @WebParam(name = "in7", targetNamespace = "http://services.talrarex.com")
        byte[] in7);

    // Has the same shape as saveDocumentInArchive except that in7 is a String, so the runtime
    // sends it as plain text with no encoding of its own. If base64 content is to be sent here,
    // the caller has to encode it before the call, because the binding will not.
    @WebMethod(operationName = "SaveDocumentInArchiveBase64")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchiveBase64", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveBase64")
    @ResponseWrapper(localName = "SaveDocumentInArchiveBase64Response", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveBase64Response")
    public int saveDocumentInArchiveBase64(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        String in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4,
        @WebParam(name = "in5", targetNamespace = "http://services.talrarex.com")
        String in5,
        @WebParam(name = "in6", targetNamespace = "http://services.talrarex.com")
        String in6,
        @WebParam(name = "in7", targetNamespace = "http://services.talrarex.com")
        String in7);

    // The operation name comes from the method name again, since operationName is absent. It sends
    // three strings and returns a String.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingGetActivityID", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetActivityID")
    @ResponseWrapper(localName = "testingGetActivityIDResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetActivityIDResponse")
    public String testingGetActivityID(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2);

    // Sends three strings and is the only operation here that returns ArrayOfElementData. That
    // type must be reachable by JAXB, through ObjectFactory or the response wrapper class, for the
    // result to unmarshal.
    @WebMethod(operationName = "GetTaskDef")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetTaskDef", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTaskDef")
    @ResponseWrapper(localName = "GetTaskDefResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTaskDefResponse")
    public ArrayOfElementData getTaskDef(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2);

    // Sends a string in in0 and a String in in1 and returns an int. Because in1 is a String, the
    // binding passes it as text, unlike the byte[] taken by saveDocumentInArchivePart.
    @WebMethod(operationName = "SaveDocumentInArchiveBase64Part")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchiveBase64Part", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveBase64Part")
    @ResponseWrapper(localName = "SaveDocumentInArchiveBase64PartResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.responses.releaseservice.SaveDocumentInArchiveBase64PartResponse")
    public int saveDocumentInArchiveBase64Part(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1);

    // Sends four strings and returns a String. As with the other testing operations, its wire name
    // is the Java method name because @WebMethod sets no operationName.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingGetActivityState", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetActivityState")
    @ResponseWrapper(localName = "testingGetActivityStateResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetActivityStateResponse")
    public String testingGetActivityState(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        String in3);

    // Pairs a single string with an ArrayOfShort. saveDocumentInArchiveShort sends the same array
    // type, but after seven strings rather than one.
    @WebMethod(operationName = "SaveDocumentInArchiveShortPart")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchiveShortPart", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveShortPart")
    @ResponseWrapper(localName = "SaveDocumentInArchiveShortPartResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchiveShortPartResponse")
    public int saveDocumentInArchiveShortPart(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        ArrayOfShort in1);

    // Has the same request shape as createProcess, three strings and an ArrayOfString, but returns
    // a String instead of an int. Its operation name comes from the Java method name.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingCreateProcess", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingCreateProcess")
    @ResponseWrapper(localName = "testingCreateProcessResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingCreateProcessResponse")
    public String testingCreateProcess(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3);

    // Forms the base of the SaveIndecies group: three strings and an ArrayOfString, returning an
    // int. The variants add to this same four-argument prefix: saveIndeciesInArchive1 adds a
    // boolean, saveIndeciesInArchiveVersion and saveIndeciesInArchiveOCR each add a fifth string,
    // and saveIndeciesInArchiveOCRVersion adds a fifth string and a boolean.
    @WebMethod(operationName = "SaveIndeciesInArchive")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveIndeciesInArchive", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchive")
    @ResponseWrapper(localName = "SaveIndeciesInArchiveResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveResponse")
    public int saveIndeciesInArchive(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3);

    // The four-argument base for process creation, returning an int. createProcess1 adds a
    // boolean, and testingCreateProcess shares this exact shape but returns a String.
    @WebMethod(operationName = "CreateProcess")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "CreateProcess", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.CreateProcess")
    @ResponseWrapper(localName = "CreateProcessResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.CreateProcessResponse")
    public int createProcess(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3);

    // Takes three strings and returns a String. The operation name testingGetProcessState comes
    // from the method name, matching the lowercase localNames of its wrappers.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingGetProcessState", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetProcessState")
    @ResponseWrapper(localName = "testingGetProcessStateResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetProcessStateResponse")
    public String testingGetProcessState(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2);

    // Takes one string and returns an ArrayOfString, the same shape as getProcessDefsForUser and
    // getArchiveDocClass, so only the method called selects the operation.
    @WebMethod(operationName = "GetTasksForUser")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetTasksForUser", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTasksForUser")
    @ResponseWrapper(localName = "GetTasksForUserResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetTasksForUserResponse")
    public ArrayOfString getTasksForUser(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0);

    // Adds a fifth string, in4, after the saveIndeciesInArchive arguments. Its parameter list is
    // identical to that of saveIndeciesInArchiveOCR, so the compiler cannot catch a call to the
    // wrong one of the two.
    @WebMethod(operationName = "SaveIndeciesInArchiveVersion")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveIndeciesInArchiveVersion", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveVersion")
    @ResponseWrapper(localName = "SaveIndeciesInArchiveVersionResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveVersionResponse")
    public int saveIndeciesInArchiveVersion(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4);

    // The widest of the index-saving operations: the saveIndeciesInArchiveVersion arguments plus a
    // primitive boolean in5, which is always sent as true or false.
    @WebMethod(operationName = "SaveIndeciesInArchiveOCRVersion")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveIndeciesInArchiveOCRVersion", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveOCRVersion")
    @ResponseWrapper(localName = "SaveIndeciesInArchiveOCRVersionResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveOCRVersionResponse")
    public int saveIndeciesInArchiveOCRVersion(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4,
        @WebParam(name = "in5", targetNamespace = "http://services.talrarex.com")
        boolean in5);

    // Takes one string and returns an ArrayOfString, matching the request shape of
    // getProcessDefsForUser and getTasksForUser.
    @WebMethod(operationName = "GetArchiveDocClass")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetArchiveDocClass", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetArchiveDocClass")
    @ResponseWrapper(localName = "GetArchiveDocClassResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetArchiveDocClassResponse")
    public ArrayOfString getArchiveDocClass(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0);

    // Adds a third string to the loginInSystem request and, like it, returns a primitive boolean.
    // The Java result is therefore always true or false and never null.
    @WebMethod(operationName = "LoginInSystemWithDomain")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "LoginInSystemWithDomain", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.LoginInSystemWithDomain")
    @ResponseWrapper(localName = "LoginInSystemWithDomainResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.LoginInSystemWithDomainResponse")
    public boolean loginInSystemWithDomain(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2);

    // Sends a string and a byte[] that the runtime base64-encodes on the wire. Of the three Part
    // operations, this is the one taking raw bytes; the other two take a String and an
    // ArrayOfShort.
    @WebMethod(operationName = "SaveDocumentInArchivePart")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveDocumentInArchivePart", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchivePart")
    @ResponseWrapper(localName = "SaveDocumentInArchivePartResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveDocumentInArchivePartResponse")
    public int saveDocumentInArchivePart(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        byte[] in1);

    // Takes no arguments and returns an ArrayOfString. It and getIndexesMetaData are the two
    // operations here whose request wrapper is empty.
    @WebMethod(operationName = "GetAllDomains")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "GetAllDomains", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetAllDomains")
    @ResponseWrapper(localName = "GetAllDomainsResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.GetAllDomainsResponse")
    public ArrayOfString getAllDomains();

    // Takes three strings and returns a String, with its operation name taken from the method
    // name, as for every method here whose @WebMethod has no operationName.
    @WebMethod
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "testingGetConditions", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetConditions")
    @ResponseWrapper(localName = "testingGetConditionsResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.TestingGetConditionsResponse")
    public String testingGetConditions(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2);

    // Has the same five-argument shape as saveIndeciesInArchiveVersion, and
    // saveIndeciesInArchiveOCRVersion extends it with a boolean. Each request goes out in the
    // SaveIndeciesInArchiveOCR wrapper, so only the Java method chosen decides which of the two
    // identical shapes is sent.
    @WebMethod(operationName = "SaveIndeciesInArchiveOCR")
    @WebResult(name = "out", targetNamespace = "http://services.talrarex.com")
    @RequestWrapper(localName = "SaveIndeciesInArchiveOCR", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveOCR")
    @ResponseWrapper(localName = "SaveIndeciesInArchiveOCRResponse", targetNamespace = "http://services.talrarex.com", className = "com.valdador.pwfl.web.services.releaseservice.SaveIndeciesInArchiveOCRResponse")
    public int saveIndeciesInArchiveOCR(
        @WebParam(name = "in0", targetNamespace = "http://services.talrarex.com")
        String in0,
        @WebParam(name = "in1", targetNamespace = "http://services.talrarex.com")
        String in1,
        @WebParam(name = "in2", targetNamespace = "http://services.talrarex.com")
        String in2,
        @WebParam(name = "in3", targetNamespace = "http://services.talrarex.com")
        ArrayOfString in3,
        @WebParam(name = "in4", targetNamespace = "http://services.talrarex.com")
        String in4);

}

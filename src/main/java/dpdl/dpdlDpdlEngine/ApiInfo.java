package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

/**
 * The built-in names a script can call: the DPDLAPI_ and DPDLEXT_ calls and the plain builtins
 * that DpdlInterpreter answers, and the DPDLLIB_ and MIDPLIB_ calls it passes to DpdlLibBridge and
 * MidpCallDispatcher.
 */
public class ApiInfo {

   private static final String[] apiNames = {
      "DPDLAPI_createThread", "DPDLAPI_threadRunning", "DPDLAPI_callThread", "DPDLAPI_execScript",
      "DPDLAPI_execCode", "DPDLAPI_createDevice", "DPDLAPI_discoverBTDevices", "DPDLAPI_discoverBTDevicesA",
      "DPDLAPI_discoverBTFinished", "DPDLAPI_createBTServer", "DPDLAPI_createBTClient",
      "DPDLAPI_createObexServer", "DPDLAPI_sendObex", "DPDLAPI_sendObexFile", "DPDLAPI_sendObexA",
      "DPDLAPI_sendObexFileA", "DPDLAPI_sendObexImage", "DPDLAPI_pairBTDeviceA", "DPDLAPI_pairBTDeviceAWait",
      "DPDLAPI_pairBTDeviceAPassive", "DPDLAPI_discoveryClientFinished",
      "DPDLAPI_serviceDiscoveryClientFinished", "DPDLAPI_getClientBTAddr", "DPDLAPI_getServerBTAddr",
      "DPDLAPI_getServerVisibleBTAddr", "DPDLAPI_getServerVisibleBTAddrA", "DPDLAPI_sendClientData",
      "DPDLAPI_readClientData", "DPDLAPI_clearClientTX", "DPDLAPI_clearClientRX",
      "DPDLAPI_searchClientsOnServer", "DPDLAPI_discoveryServerFinished",
      "DPDLAPI_serviceDiscoveryServerFinished", "DPDLAPI_connectServerToClients", "DPDLAPI_sendServerData",
      "DPDLAPI_readServerData", "DPDLAPI_disconnectServerToClients", "DPDLAPI_getVersion",
      "DPDLAPI_getEngineVersion", "DPDLAPI_printDpdlScript", "DPDLAPI_mallocDpdlService",
      "DPDLAPI_selectDpdlService", "DPDLAPI_swapDpdlChunk", "DPDLAPI_getResultSet", "DPDLAPI_getNrResults",
      "DPDLAPI_clearCache", "DPDLAPI_processXPath", "DPDLAPI_getXPathNrResults", "DPDLAPI_getXPathResult",
      "DPDLAPI_processXPathVar", "DPDLAPI_callExtension", "DPDLEXT_execCode", "DPDLEXT_execCodeBuf",
      "DPDLLIB_openRS",
      "DPDLLIB_openRSId", "DPDLLIB_closeRS", "DPDLLIB_deleteRS", "DPDLLIB_getNumRecords",
      "DPDLLIB_enumRecords", "DPDLLIB_resetEnum", "DPDLLIB_rebuildEnum", "DPDLLIB_getEnumNumRecords",
      "DPDLLIB_getNextRecordID", "DPDLLIB_getRecordSize", "DPDLLIB_addRSData", "DPDLLIB_setRSData",
      "DPDLLIB_getRSData", "DPDLLIB_deleteRSData", "DPDLLIB_createServer", "DPDLLIB_createClient",
      "DPDLLIB_sendClientData", "DPDLLIB_readClientData", "DPDLLIB_createFS", "DPDLLIB_unmountFS",
      "DPDLLIB_mkdirFS", "DPDLLIB_mkfileFS", "DPDLLIB_writeFS", "DPDLLIB_readFS", "DPDLLIB_printdirFS",
      "MIDPLIB_Alert", "MIDPLIB_Form", "MIDPLIB_FormAppend", "MIDPLIB_FormClear", "MIDPLIB_Canvas",
      "MIDPLIB_graphicsSetCurrent", "MIDPLIB_graphicsSetColor", "MIDPLIB_graphicsRepaint",
      "MIDPLIB_graphicsClear", "MIDPLIB_graphicsDrawString", "MIDPLIB_graphicsDrawLine",
      "MIDPLIB_graphicsFillRect", "MIDPLIB_graphicsDrawRect", "MIDPLIB_openRS", "MIDPLIB_closeRS",
      "MIDPLIB_getNumRecords", "MIDPLIB_enumRecords", "MIDPLIB_resetEnum", "MIDPLIB_getEnumNumRecords",
      "MIDPLIB_getNextRecordID", "MIDPLIB_getRecordSize", "MIDPLIB_addRSData", "MIDPLIB_setRSData",
      "MIDPLIB_getRSData", "MIDPLIB_deleteRSData", "MIDPLIB_getCalendarField", "currentTimeMillis",
      "println", "print", "cast", "typeof", "convert", "to_int", "to_float", "to_double", "systemExec",
      "hash", "exit", "mod", "randInt", "nextInt", "abs", "sqrt", "substring", "replace", "strlen",
      "endsWith", "parseInt", "getDateStamp", "getDateField", "getTime", "setStartTime", "getEndTime",
      "readln", "api", "getApi", "sleep", "putMemArrayInt", "getMemArrayInt", "putMemArrayStr",
      "getMemArrayStr", "allocMemArray", "getMemArraySize", "isInArr", "include", "import", "close", "open",
      "write", "writeStream", "read", "eof", "listFiles", "exist", "gc", "Thread", "getFile",
      "dpdl_stack_push", "dpdl_stack_buf_put", "dpdl_stack_buf_get", "dpdl_stack_var_put",
      "dpdl_stack_var_get", "dpdl_stack_var_glob_put", "dpdl_stack_var_glob_get", "dpdl_stack_obj_put",
      "dpdl_stack_obj_get", "dpdl_stack_var_print", "dpdl_exit_code", "dpdl_print_exception_table", "raise"
   };

   /**
    * The names, one per line.
    */
   public static String getApi() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < apiNames.length; i++)
         sb.append(apiNames[i]).append("\n");
      return sb.toString();
   }

   public static void printApi() {
      for (int i = 0; i < apiNames.length; i++)
         DpdlLogger.log(apiNames[i]);
   }
}

/*
 * Integer result codes that are placed in Parameter.errCode and passed to Response callbacks.
 * Connection uses the OK, UNKNOWN and PhaseInv codes.
 */
package com.arcsoft.ipmcore.connection;

// error code
public class Define {
    public final static int kIPMM_Res_Code_UNKNOWN = -1;
    /**
     * Compared with the server's app_res_code to decide whether a reply is used.
     */
    public final static int kIPMM_Res_Code_OK = 200;
    public final static int kIPMM_Res_Code_PhaseInv = -199;
    public final static int kIPMM_Res_Code_Network = -198;
    public final static int kIPMM_Res_Code_JsonInv = -201;
    public final static int kIPMM_Res_Code_Operation = -202;
    public final static int kIPMM_Res_Code_EMailNotExist = -208;
    public final static int kIPMM_Res_Code_EmailInv = -203;
    public final static int kIPMM_Res_Code_EmailExist = -204;

    public final static int kIPMM_Res_Code_PasswordEmpty = -205;
    public final static int kIPMM_Res_Code_SignInv = -206;
    public final static int kIPMM_Res_Code_AppkeyInv = -207;
}

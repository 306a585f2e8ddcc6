/*
 * Keeps one SIP registration alive. REGISTER requests are built and sent through SipEndpoint, and
 * the caller waits on this object's monitor until processResponse or processTimeout, both called
 * from the endpoint side, wakes it. getRegistrationResult makes one blocking attempt. run() then
 * re-registers shortly before each expiry, reports loss and recovery through endpoint callbacks,
 * and on exit sends a final REGISTER unless cancelled or dropped. Response codes move status
 * between the five state constants, and 401/407 challenges are answered by resending with
 * credentials. The waiting thread and the response callbacks share status, responseCode, ttl and
 * request.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;
import java.util.ListIterator;

import smile.util.ResourceStore;

public class Registration extends Thread {

    /**
     * State values: processResponse and cancelRegistration assign them, and the 401/407 and
     * failure handling switch on them.
     */
    public final static int  NOT_REGISTERED = 0;
    public final static int  AUTHORIZATION  = 1;
    public final static int  REGISTERED     = 2;
    public final static int  LOST_REGISTRATION    = 3;
    public final static int  UNREGISTRATION = 4;
                                                
    /**
     * Milliseconds: getRegistrationResult waits at most 60 seconds for a wake-up.
     */
    public final static int  REQUEST_TIMEOUT = 60000;

    private UserAgentHeader uaHeader;
    private AuthorizationHeader authHeader;

    private SipEndpoint     sip;
    /**
     * Set on every 200 that is not part of an unregistration.
     */
    private long            lastRegistrationTime;
    private int             status;
    /**
     * Status code of the last final response; run resets it to 0 before each send, so a timeout
     * leaves 0.
     */
    private int             responseCode;
    private String          address = null;
    private String          user = null;
    private String          auth = null;
    private String          pass = null;
    private String          proxy = null;
    private String          proxyAuth = null;
    private String          proxyPass = null;
    private String          routerAddress = null;
    private String          serverAddress = null;
    private String          rkey = null;
    /**
     * Server address without its port, used as the key for sip.addRegistrationAddress.
     */
    private String          registeredAddress = null;
    /**
     * When true, run skips the final REGISTER sent on exit.
     */
    private boolean         cancelled;
    /**
     * When true, run ends at the first lost registration instead of retrying.
     */
    private boolean         exitOnLost;
    /**
     * When true, run exits without a final REGISTER and without removing itself from the endpoint.
     */
    private boolean         drop;
    /**
     * Set when a REGISTERED binding is challenged again; the 200 that follows then skips
     * addRegistration and run reports it as found again.
     */
    private boolean         rereg;
    private SipURI          uri;
    private SipURI          toUri;
    private SipURI          fromUri;
    private SipURI          contactUri;
    private CallIdHeader    callIdHeader;
    /**
     * CSeq value; each createRequest uses it and then increments it.
     */
    private int             seqNumber;
    /**
     * Registration lifetime in seconds; 0 ends the run loop and yields Expires: 0 in the next
     * request.
     */
    private int             ttl;
    private String          serviceAddress = null;
    private String          errorMessage   = "Timeout";
    private String          remoteSecret = null;
    private Request         request = null;
    

    /**
     * Passing false makes run stop on the first failure instead of re-registering under a new
     * Call-ID.
     */
    public void setAutoRetrieve(boolean v){
        exitOnLost = !v;
    }



    /**
     * The constructor stores the credentials and builds the URIs before serviceAddress loses its
     * port. For "sip.example.com:5080" the thread is named "Registration-sip.example.com:5080" and
     * the request URI keeps the port, but serviceAddress ends as "sip.example.com". The Call-ID
     * and starting CSeq are taken once here, so every REGISTER shares them until run asks for a
     * new Call-ID.
     */
    public Registration(SipEndpoint sipEndpoint,
                        String reg_address,
                        String user,
                        String auth,
                        String password,
                        int registration_ttl,
                        String auth_proxy,
                        String proxyAuth,
                        String proxyPassword,
                        String routerAddress,
                        String personID) throws Exception{
        this.status = NOT_REGISTERED;
        this.sip = sipEndpoint;
        this.address = reg_address;
        this.user = user;
        this.auth = auth;
        this.pass = password;
        this.ttl  = registration_ttl;
        this.proxy = auth_proxy;
        this.proxyAuth = proxyAuth;
        this.proxyPass = proxyPassword;
        this.routerAddress = routerAddress;

        serverAddress = reg_address;
        rkey = auth+"@"+reg_address;
        serviceAddress = reg_address;
        
        setName("Registration-"+serviceAddress);
        
        uri = (SipURI) SipEndpoint.sipAddressFactory.createURI("sip:"+serviceAddress);
        if(!"UDP".equals(sipEndpoint.getTransport())) {
            uri.setTransportParam(sipEndpoint.getTransport());
        }
        
        toUri = SipEndpoint.sipAddressFactory.createSipURI(user,serviceAddress);
        fromUri = SipEndpoint.sipAddressFactory.createSipURI(user,serviceAddress);
        int n = serviceAddress.indexOf(':');
        if(n != -1) serviceAddress = serviceAddress.substring(0,n);

        callIdHeader = new CallIdHeader(sipEndpoint.createCallId());
        seqNumber = sipEndpoint.createSeqNumber();
        uaHeader = SipEndpoint.sipHeaderFactory.createUserAgentHeader(personID);
         
    }


    /**
     * Each call builds a fresh REGISTER with a new From tag and Via branch, reusing the Call-ID
     * and a CSeq one higher than the last. contactUri is replaced on every call, so
     * processResponse matches against the most recent request's contact.
     */
    public Request createRequest() throws Exception{

        ToHeader tohdr = SipEndpoint.sipHeaderFactory.createToHeader(
                                            SipEndpoint.sipAddressFactory.createAddress(toUri), null);
        FromHeader fromhdr = SipEndpoint.sipHeaderFactory.createFromHeader(
                                             SipEndpoint.sipAddressFactory.createAddress(fromUri), null);

        fromhdr.setTag(sip.createTag());
        contactUri = SipEndpoint.sipAddressFactory.createSipURI(user,"127.0.0.1");

        // The Contact port is written only when it differs from the default 5060.
        if(sip.getListenerPort() !=  5060) {
            contactUri.setPort(sip.getListenerPort());
        }
        if(!"UDP".equals(sip.getTransport())) {
            contactUri.setTransportParam(sip.getTransport());
        }

        ViaHeader viahdr = SipEndpoint.sipHeaderFactory.createViaHeader(
                                            "127.0.0.1",
                                            sip.getListenerPort(),
                                            sip.getTransport(),
                                            sip.createBranchId());

        ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
        viaHeaders.add(viahdr);
        // Post-increment: this request carries the current number and the next request gets one
        // more.
        CSeqHeader cseqhdr = SipEndpoint.sipHeaderFactory.createCSeqHeader(seqNumber++,"REGISTER");
        ExpiresHeader expireHeader = SipEndpoint.sipHeaderFactory.createExpiresHeader(ttl);
        MaxForwardsHeader mfhdr = SipEndpoint.sipHeaderFactory.createMaxForwardsHeader(70);
        Address contactAddress = SipEndpoint.sipAddressFactory.createAddress(user, contactUri);
        ContactHeader contact = SipEndpoint.sipHeaderFactory.createContactHeader(contactAddress);

        Request req = new Request(uri,"REGISTER",callIdHeader,cseqhdr,fromhdr,tohdr,viaHeaders,mfhdr);
        req.addHeader(contact);
        req.addHeader(uaHeader);
        req.addHeader(expireHeader);
        req.addHeader(SipEndpoint.sipHeaderFactory.createAllowHeader(
             "INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE"));

        if(proxy != null && proxy.length()>0){
            int n = proxy.indexOf('@');
            String proxyHost = n == -1? this.proxy : this.proxy.substring(n+1);
        
            Address raddress = SipEndpoint.sipAddressFactory.createAddress("sip:"+proxyHost+";transport="+sip.getTransport());
            req.addHeader(SipEndpoint.sipHeaderFactory.createRouteHeader(raddress));
        }

        // The endpoint's own outbound routes are added after the proxy Route.
        sip.addOutboundRouteHeaders(req);
        
        return req;
    }
    
    public Request getRequest() {
        return request;
    }


    /**
     * One blocking registration attempt that returns the last status code. On timeout or error it
     * returns whatever responseCode held before, 0 for a fresh object, and errorMessage explains
     * why.
     */
    public int getRegistrationResult() {
        
        try{
            
            request = createRequest();
            // Over WSS, Basic credentials are attached to the first request instead of waiting for
            // a challenge.
            if("WSS".equals(sip.getTransport())) {
                
                authHeader = SipEndpoint.sipHeaderFactory.createAuthorizationHeader("Basic");
                authHeader.setUsername(auth);
                authHeader.setPassword(pass);
                request.addHeader(authHeader);
            }
            ResourceStore.toLog(hashCode()+" sendRequest");
            // Sending inside the monitor keeps the response from notifying before the wait starts.
            // A 401 in NOT_REGISTERED does not notify, so the same wait also covers the authorized
            // resend.
            synchronized(this) { sip.sendRequest(request);
            waitForEvent(REQUEST_TIMEOUT); }
            ResourceStore.toLog(hashCode()+" waitForEvent OK");
        }catch(Throwable e){
           errorMessage = e.getMessage();
           ResourceStore.error("Registration Error: ",e);
        }
        return(responseCode);
    }

    
    /**
     * wait releases the monitor until notify, timeout or interrupt. The interrupt is swallowed,
     * and callers tell success from failure only by responseCode.
     */
    private synchronized void waitForEvent(long timeout) {
        try{
            wait(timeout);
        }catch(InterruptedException ie) { 
        }
    }


    /**
     * Wakes the waiter without touching responseCode, so run sees the 0 it set before sending and
     * treats the attempt as lost.
     */
    public synchronized void processTimeout() {
        errorMessage = "Request Timeout";
        notifyAll();
    }

    

    public synchronized void processResponse(Response response) {
        
        // The reason phrase is kept even on success, replacing any earlier error text.
        errorMessage = response.getReasonPhrase();
        responseCode = response.getStatusCode();
        ResourceStore.toLog(hashCode()+" processResponse responseCode="+responseCode);
        if(responseCode == 200) {
            ContactHeader contact = null;
            ListIterator it;
            
            // A 200 to an unregistration only wakes the waiter and leaves status as is.
            if(status == UNREGISTRATION) {
                notifyAll();
                return;
            }
            
            // The server's binding for this client is the Contact equal to the URI we sent.
            it = response.getHeaders("Contact");
            while(it.hasNext()) {
                ContactHeader ch = (ContactHeader)it.next();
                if(contactUri.equals(ch.getAddress().getURI())) {
                    contact = ch;
                    break;
                }
            }
            
            if(status != REGISTERED) {

                registeredAddress = serverAddress;
                int nn = serverAddress.indexOf(':');
                if(nn != -1) registeredAddress = serverAddress.substring(0,nn);

                sip.addRegistrationAddress(registeredAddress,this);

                // If the server rewrote the user part, a Contact with our host and port is
                // accepted and its user adopted for To, From and Contact in later requests.
                // Contacts without a user are skipped.
                if(contact == null) {
                    it = response.getHeaders("Contact");
                    while(it.hasNext()) {
                        ContactHeader ch = (ContactHeader)it.next();
                        SipURI uri = (SipURI)ch.getAddress().getURI();
                        if(contactUri.getHost().equals(uri.getHost()) &&
                           contactUri.getPort() == uri.getPort()){
                            String userValue = uri.getUser();
                            if(userValue == null) continue;
                            user = userValue;
                            toUri.setUser(user);
                            fromUri.setUser(user);
                            contactUri.setUser(user);
                            contact = ch;
                            break;
                        }
                    }
                }
                // An optional "Secret" header is kept for getRemoteSecret.
                Header phdr = response.getHeader("Secret");
                if(phdr != null) {
                    remoteSecret = phdr.getValue();
                }
            }

            // The server may grant a different lifetime. With a request for 3600 and a Contact
            // expires=600, ttl becomes 600 and run re-registers after 590 seconds. Non-positive
            // values are ignored.
            if(status == NOT_REGISTERED || status == AUTHORIZATION || status == LOST_REGISTRATION){
                ExpiresHeader expiresHeader = null;
                if(contact != null && contact.getExpires() > 0) {
                    ttl  = contact.getExpires();
                }else {
                    expiresHeader = (ExpiresHeader) response.getHeader("Expires");
                    if(expiresHeader != null && expiresHeader.getExpires() > 0) {
                        ttl  = expiresHeader.getExpires();
                    }
                }
                // rereg means the endpoint already holds this registration, so it is not added
                // twice.
                if(!rereg) {
                    sip.addRegistration(rkey,this);
                }
            }
            status = REGISTERED;
            lastRegistrationTime = System.currentTimeMillis();
            notifyAll();
            return;
        }

        // A challenge drops the stored credentials, and sendAuthorization records new ones. The
        // cases fall through on purpose.
        if(responseCode == 401 || responseCode == 407){

            authHeader = null;

            switch(status) {
              case  NOT_REGISTERED:
                    if(sendAuthorization(response)){
                        status = AUTHORIZATION;
                        return;
                    }
              // Reached directly, or from NOT_REGISTERED when no authorized request could be sent.
              // The waiter then wakes with the 401/407 code as a failure.
              case  AUTHORIZATION:
                    notify();
                    return;
              // A challenge to an active binding marks it lost and answers it without waking the
              // waiter. The response to the authorized request decides the result.
              case  REGISTERED:
                    status = LOST_REGISTRATION;
                    rereg = true;
              case  LOST_REGISTRATION:
                    sendAuthorization(response);
                    break;

              // Challenges to the removal request are answered as well.
              case  UNREGISTRATION:
                    sendAuthorization(response);
            }
            return;
        }
        
        // 403 wakes the waiter with status unchanged; run treats it as final.
        if(responseCode == 403) {
            notifyAll();
            return;
        }
        
        // A redirect re-targets the request URI to the Contact host and port, adopts its user if
        // present, and resends at once without waking the waiter. If the Contact is missing,
        // nothing is sent and the wait runs to its timeout.
        if(responseCode == 301 || responseCode == 302) {
            ContactHeader contactHdr = (ContactHeader)response.getHeader("Contact");
            if(contactHdr == null) return;

            SipURI uri = (SipURI)contactHdr.getAddress().getURI();
            String host = uri.getHost();
            String redirectUser = uri.getUser();
            int port = uri.getPort();
            
            try {
                this.uri.setHost(host);
                if(port != -1) this.uri.setPort(port);
                if(!"UDP".equals(sip.getTransport())) {
                    this.uri.setTransportParam(sip.getTransport());
                }
                if(redirectUser!=null){
                    user = redirectUser;
                    toUri.setUser(user);
                    fromUri.setUser(user);
                    contactUri.setUser(user);
                } 
                
                Request req = createRequest();
                sip.sendRequest(req);
                // serverAddress follows the redirect only after the send succeeded.
                serverAddress = host;
                if(port != -1) serverAddress += ":"+port;
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return;
        }

        // The 100 provisional response is ignored, so the wait continues.
        if(responseCode == 100) return;
        
        // Any other final code marks an active binding as lost. In LOST_REGISTRATION or
        // UNREGISTRATION nothing changes and no waiter is woken.
        switch(status) {
          case  REGISTERED:
              status = LOST_REGISTRATION;
              notifyAll();
              return;

          case  NOT_REGISTERED:
          case  AUTHORIZATION:
                notifyAll();
                return;
        }
    }
    

    public int getStatus() {
        return status;
    }
    
    

    public String getCallId() {
        return callIdHeader.getCallId();
    }
    

    public String getKey() {
        return rkey;
    }


    public String getRegisteredAddress() {
        return registeredAddress;
    }
    

    public SipURI getURI() {
        return uri;
    }
    
    
    public SipURI getFromURI(){
        return fromUri;
    }
    
    

    public SipURI getContactURI(){
        return contactUri;
    }

    
    
    public String getServerAddress() {
        return serverAddress;
    }



    /**
     * Returns the constructor address with its port, not the stripped serviceAddress.
     */
    public String getServiceAddress() {
        return address;
    }


    public String getAuthName() {
        return auth;
    }


    public String getRegisteredUser() {
        return user;
    }
    
    

    public String getUserLogin() {
        return auth;
    }


    public String getUserPassword() {
        return pass;
    }
    

    public String getProxy() {
        return proxy;
    }


    /**
     * Last reason phrase or exception message, "Timeout" if none was ever set.
     */
    public String getErorMessage(){
        return errorMessage;
    }
    
    
    /**
     * Setting 0 ends run at its next ttl check.
     */
    public void setTTL(int v) {
        ttl = v;
    }
    
    

    public String getRemoteSecret() {
        return remoteSecret;
    }
    

    public void setUserPassword(String pswd) {
        this.pass = pswd;
        ResourceStore.syslog(hashCode()+" setUserPassword");
    }
    
    

    public AuthorizationHeader getAuthorizationHeader() {
        return authHeader;
    }


    /**
     * processResponse clears this value on a challenge and sendAuthorization replaces it.
     */
    public void setAuthorizationHeader(AuthorizationHeader authHeader){
        this.authHeader = authHeader;
    }
    
    

    public void setToUser(String userValue) throws Exception {
        toUri.setUser(userValue);
    }
    
    

    /**
     * Sets ttl to 0 and status to UNREGISTRATION, then wakes any wait so run leaves its loop. With
     * keep true, run then sends a REGISTER with Expires: 0. With keep false, the connection is
     * closed now and that final request is skipped.
     */
    public synchronized void cancelRegistration(boolean keep){
        cancelled = !keep;
        ttl = 0;
        status = UNREGISTRATION;
        if(cancelled && request != null) {
            try{
                sip.closeConnection(request);
            }catch(Exception ex) {
                ResourceStore.error("closeConnection",ex);
            }
            
            request = null;
        }
        notifyAll();
        ResourceStore.syslog(hashCode()+" cancelRegistration rkey="+rkey+" cancelled="+cancelled+" exitOnLost="+exitOnLost);
    }
    
    /**
     * Only sets the flag; run sees it after its current sleep or wait ends.
     */
    public void cancel() {
        drop = true;
    }


    public boolean isRunning() {
        return isAlive() && ttl > 0;
    }

    
    
    public long getLastRegistrationTime(){
        return lastRegistrationTime;
    }
    
    

    /**
     * Meant to start after a successful attempt, so the first pass, with responseCode 200, sleeps
     * until just before expiry. Losses trigger callbacks and retries under a new Call-ID until ttl
     * reaches 0, a 403 arrives, or exitOnLost stops it.
     */
    public void run(){
        boolean relocated = false;
        String id = rkey+"/"+hashCode();
        long retryDelay;
        ResourceStore.syslog(id+" registration thread started. ttl="+ttl);
        
        
        sip.onRegistrationFound(id);

        // Retry pause in milliseconds: ttl 3600 gives max(-3540,5) = 5 seconds, ttl 30 gives 30
        // seconds.
        retryDelay = Math.max(60-ttl,5)*1000;        
            
        for(;ttl > 0;){
            
          try{
            // Skipped while recovering, or while no response was ever recorded, so those attempts
            // go out at once.
            if(!relocated && responseCode != 0) {

              // Refresh 10 seconds before expiry, at least 1 second: ttl 3600 sleeps 3590 s.
              // Polling every 100 ms lets a ttl of 0 end the sleep quickly.
              long tm = System.currentTimeMillis() + Math.max(ttl - 10,1) * 1000;

              do {
                 sleep(100);
                 if(ttl <= 0) break;
              }while(tm > System.currentTimeMillis());
            }
            
            if(ttl == 0 || drop) break;

            
            rereg = false;
            responseCode = 0;
            
            // Wait at most the lifetime, capped at 60 seconds: ttl 30 waits 30000 ms.
            long timeout = Math.min(ttl, 60) * 1000;

            request = createRequest();
            
            if(ttl == 0 || drop) break;

            ResourceStore.syslog(id+" registration thread sendRequest");
            // Held from send to wait, so that a response cannot notify before the wait begins.
            synchronized(this) { sip.sendRequest(request);
          
            waitForEvent(timeout); }
            
            if(ttl == 0) break;

            // Any non-200, including a timeout that left 0, counts as a failure.
            if(responseCode != 200) {
                
                // Only the first failure reports the loss and takes a new Call-ID; later retries
                // reuse it.
                if(!relocated){
                    
                    ResourceStore.syslog("Registration lost - "+id+"  code="+responseCode);
                    if(exitOnLost){
                        cancelled = true;
                        break;
                    }
                    sip.onRegistrationLost(id);
                    callIdHeader = sip.getNewRegistrationId(this);
                    relocated = true;
                }

                if(responseCode == 403) {
                    cancelled = true;
                    break;
                }
                // cancelRegistration's notifyAll can cut this pause short.
                waitForEvent(retryDelay);
                continue;
            }
            

            // First success after a loss: report recovery and go back to the refresh sleep.
            if(relocated) {
                ResourceStore.syslog("Registered "+id+" id="+getCallId());
                sip.onRegistrationFound(id);
                relocated = false;
                continue;
            }


            if(rereg) {
                ResourceStore.syslog("Reregistered "+id+" id="+getCallId());
                sip.onRegistrationFound(id);
                continue;
            }
            
          }catch(Exception ex){
              ResourceStore.error("Registration lost - "+id+"  ",ex);
              if(exitOnLost){
                  cancelled = true;
                  break;
              }
              sip.onRegistrationLost(id);
              callIdHeader = sip.getNewRegistrationId(this);
              waitForEvent(retryDelay);
              relocated = true;
          }
        }
        
        if(!drop){
            // Reached here only when ttl is 0. That final request carries Expires: 0, and the 500
            // ms sleep gives its response time to arrive.
            if(!cancelled){
                try{
                    request = createRequest();
                    sip.sendRequest(request);
                    sleep(500);
                }catch(Exception ex) {
                    ResourceStore.error("registration thread",ex);
                }
            }

            // Cleanup and the loss callback run only if the endpoint actually held this
            // registration.
            if(sip.removeRegistration(this)) {
                if(request != null){
                    try{
                        sip.closeConnection(request);
                    }catch(Exception ex) {
                        ResourceStore.error("closeConnection",ex);
                    }
                }
                
                sip.onRegistrationLost(rkey+"/"+hashCode());
            }
        }
        ResourceStore.syslog(id+" registration thread ended");
    }

    
    
/**
 * Resend the REGISTER request with an Authorization header built from the challenge
 * @param response 
 * @return true if the authorized request was sent
 */
 
    private boolean sendAuthorization(Response response){

        // Answers only the request still in effect. After cancelRegistration sets ttl to 0, a
        // challenge to a request with Expires 3600 is not answered, while the final Expires: 0
        // request is.
        if(request == null || ttl != request.getExpires().getExpires()) return(false);

        // 407 comes from a proxy and carries Proxy-Authenticate; others carry WWW-Authenticate.
        boolean byProxy = response.getStatusCode() == 407;
        WWWAuthenticateHeader wah;

        wah = (byProxy)
            ? (ProxyAuthenticateHeader)response.getHeader("Proxy-Authenticate")
            : (WWWAuthenticateHeader)response.getHeader("WWW-Authenticate");

        if(wah == null) {
            return(false);
        }
        try{
            // A new request is built so the authorized retry gets a higher CSeq and a new branch.
            request = createRequest();
            // On a 407 the proxy credentials are used when proxyAuth was given. An empty user becomes
            // "anonymous" and a null password becomes "".
            String userValue = (byProxy && proxyAuth != null && proxyAuth.length() > 0)? proxyAuth : auth;
            if(userValue == null || userValue.length() == 0) userValue = "anonymous";
            String password = (byProxy && proxyAuth != null && proxyAuth.length() > 0)? proxyPass : pass;
            if(password == null) password = "";

            sip.addAuthorizationHeader(request,wah,userValue,password);
            // Read back from the request so getAuthorizationHeader returns the header that was
            // sent.
            authHeader = (AuthorizationHeader) request.getHeader("Authorization");
            
            sip.sendRequest(request);
            return(true);
            
        }catch(Exception e){
            // On failure the message is kept and false is returned, so the caller treats the
            // challenge as unanswered.
            errorMessage = e.getMessage();
        }
        
        return(false);
    }
    
}

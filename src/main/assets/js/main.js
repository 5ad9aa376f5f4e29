// The visit's page script, which MainActivity serves from the app's assets in place of the signal
// server's copy. It runs on the EasyRTC client (easyrtc) that main.html loads, and talks to the
// app through the bridge that MainActivity adds as "Android".
var SCRIPT_VERSION = 1;
var signalServer = null;
var roomName = null;
window.localStream = null;

Android.version(SCRIPT_VERSION);

function element(id) {
    return document.getElementById(id);
}

function failure(errorCode, errorText) {
    Android.log(errorCode + ": " + errorText);
    Android.showToast(errorText);
}

function setTitle(title) {
    element("title").textContent = title;
}

function setSubtitle(subtitle) {
    element("subtitle").textContent = subtitle;
}

function showWaiting() {
    element("callerVideo").style.display = "none";
    element("waiting").style.display = "block";
}

function showCallerVideo() {
    element("waiting").style.display = "none";
    element("callerVideo").style.display = "block";
}

function connect(server, room) {
    signalServer = server;
    roomName = room;
    easyrtc.setSocketUrl(server);
    easyrtc.setRoomOccupantListener(function (name, occupants, isPrimary) {
        for (var easyrtcid in occupants) {
            easyrtc.call(easyrtcid, function () { Android.log("calling " + easyrtcid); }, failure);
            return;
        }
    });
    easyrtc.setStreamAcceptor(function (easyrtcid, stream) {
        easyrtc.setVideoObjectSrc(element("callerVideo"), stream);
        Android.callStarted();
    });
    easyrtc.setOnStreamClosed(function (easyrtcid) {
        easyrtc.setVideoObjectSrc(element("callerVideo"), "");
        Android.callEnded();
    });
    easyrtc.initMediaSource(function () {
        window.localStream = easyrtc.getLocalStream();
        easyrtc.setVideoObjectSrc(element("selfVideo"), window.localStream);
        easyrtc.joinRoom(room, null, function () { Android.log("joined " + room); }, failure);
        easyrtc.connect("anywherecare", function (easyrtcid) { Android.log("connected as " + easyrtcid); }, failure);
    }, failure);
}

function hangup() {
    easyrtc.hangupAll();
    easyrtc.disconnect();
}

function reconnect() {
    hangup();
    connect(signalServer, roomName);
}

function enableMicrophone() {
    easyrtc.enableMicrophone(true);
}

function muteMicrophone() {
    easyrtc.enableMicrophone(false);
}

function useCamera(facing) {
    easyrtc.getVideoSourceList(function (sources) {
        for (var i = 0; i < sources.length; i++) {
            if (sources[i].label.indexOf(facing) >= 0) {
                easyrtc.setVideoSource(sources[i].deviceId);
                reconnect();
                return;
            }
        }
        Android.showToast("No " + facing + " camera");
    });
}

function useFrontCamera() {
    useCamera("front");
}

function useBackCamera() {
    useCamera("back");
}

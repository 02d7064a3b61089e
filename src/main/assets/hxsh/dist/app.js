// What the app calls on the page (javascript:window.JsInterace.*).
window.JsInterace = {
    againload: function () {},
    vue_back: function () { history.back(); },
    callbackInputFileBtnPath: function (path) { console.log('file ' + path); },
    recvMsg: function (data) { console.log('msg ' + data); },
    forward_recv: function (data) { console.log('forward ' + data); },
    forward_back: function (data) { console.log('forward back ' + data); },
    sharesuccessback: function () {},
    shareerrorback: function () {},
    sharecancleback: function () {}
};

// Injected into the site's pages by MainActivity (BridgeJs). The page's downloads of blob: and
// data: links never reach the native DownloadManager, so they are caught here, read as base64 and
// handed to AndroidBridge.saveFile; the answer is shown with AndroidBridge.toast.
(function () {
  if (window.__oevuBridge || !window.AndroidBridge) return;
  window.__oevuBridge = true;

  function save(href, name) {
    fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
      var reader = new FileReader();
      reader.onload = function () {
        var data = String(reader.result);
        var res = JSON.parse(AndroidBridge.saveFile(name || '', blob.type || '',
          data.substring(data.indexOf(',') + 1)));
        AndroidBridge.toast(res.ok ? '已保存到 ' + res.path : '保存失败：' + res.message);
      };
      reader.readAsDataURL(blob);
    }).catch(function (e) { AndroidBridge.toast('保存失败：' + e.message); });
  }

  // Answers whether the link was a blob:/data: download, which is then saved here instead.
  function intercept(a, ev) {
    var href = (a && a.href) || '';
    if (href.indexOf('blob:') !== 0 && href.indexOf('data:') !== 0) return false;
    if (ev) ev.preventDefault();
    save(href, a.getAttribute('download'));
    return true;
  }

  document.addEventListener('click', function (ev) {
    intercept(ev.target && ev.target.closest ? ev.target.closest('a') : null, ev);
  }, true);
  // Pages often download through a detached <a> and a.click(), which no document listener sees.
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!intercept(this)) click.call(this);
  };
  // ... or dispatch a click event on it; anchors in the document are left to the listener above.
  var dispatch = EventTarget.prototype.dispatchEvent;
  HTMLAnchorElement.prototype.dispatchEvent = function (ev) {
    if (ev && ev.type === 'click' && !this.isConnected && intercept(this)) return false;
    return dispatch.call(this, ev);
  };
})();

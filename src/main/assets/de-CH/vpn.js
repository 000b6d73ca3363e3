'use strict';
// WireGuard import: shows GET /api/vpn and posts the .conf text as {"config": text}.
const $ = id => document.getElementById(id);
let token = new URLSearchParams(location.search).get('token') || location.hash.slice(1).replace(/^token=/, '')
    || sessionStorage.getItem('token') || '';

async function api(path, body) {
    const init = { headers: { Authorization: 'Bearer ' + token } };
    if (body !== undefined) {
        init.method = 'POST';
        init.headers['Content-Type'] = 'application/json';
        init.body = JSON.stringify(body);
    }
    const reply = await fetch(path, init), text = await reply.text();
    if (!reply.ok) throw Object.assign(new Error(text || 'Fehler ' + reply.status), { status: reply.status });
    return text;
}
function show(text, bad) { $('msg').textContent = text; $('msg').className = bad ? 'bad' : ''; }
function fail(error) {
    show(error.message, true);
    if (error.status === 401 || error.status === 403) $('pair').hidden = false;
}
function useToken(value) { token = value; sessionStorage.setItem('token', token); $('pair').hidden = !!token; }
useToken(token);
$('codeOk').onclick = () => { useToken($('code').value.trim()); load(); };

async function load() {
    if (!token) return;
    try {
        const vpn = JSON.parse(await api('/api/vpn'));
        $('state').textContent = 'Profil gespeichert: ' + (vpn.saved ? 'ja' : 'nein') + ' · Verbunden: ' + (vpn.active ? 'ja' : 'nein')
            + (vpn.busy ? ' · in Arbeit…' : '') + ' · ' + vpn.status;
    } catch (error) { fail(error); }
}

$('file').onchange = async () => { if ($('file').files[0]) $('conf').value = await $('file').files[0].text(); };
$('refresh').onclick = load;
$('send').onclick = async () => {
    const config = $('conf').value.trim();
    if (!config) { show('Bitte wählen Sie eine .conf-Datei oder fügen Sie ihren Text ein.', true); return; }
    try {
        show(await api('/api/vpn/import', { config }));
        $('conf').value = $('file').value = '';
    } catch (error) { fail(error); }
    load();
};
load();

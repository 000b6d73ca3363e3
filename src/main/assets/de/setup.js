'use strict';
// Playlist form on the setup page. Also holds the token and request helpers that manage.js uses.
// The token comes from the QR code URL (#token, #token=…, or ?token=…) or a typed pairing code.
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
$('codeOk').onclick = () => { useToken($('code').value.trim()); loadProfiles(); };

// The TV reports its progress as plain text; polling runs until a request fails (e.g. expiry).
let polling = null, lastStatus = '';
function poll() {
    if (polling) return;
    polling = setInterval(async () => {
        try {
            const text = await api('/api/status');
            $('status').textContent = 'TV: ' + text;
            if (text !== lastStatus) { lastStatus = text; loadProfiles(); }
        } catch (error) { clearInterval(polling); polling = null; fail(error); }
    }, 2000);
}

const mode = () => document.querySelector('input[name=mode]:checked').value;
function showMode() { $('m3u').hidden = mode() !== 'm3u'; $('xtream').hidden = mode() !== 'xtream'; }
document.querySelectorAll('input[name=mode]').forEach(radio => radio.onchange = showMode);

// Edits the given /api/profiles entry, or resets to a new playlist when profile is null.
let editing = null;
function fillForm(profile) {
    editing = profile;
    $('formTitle').textContent = profile ? '„' + profile.name + '“ bearbeiten' : 'Neue Playlist';
    $('cancel').hidden = $('keep').hidden = !profile;
    $('replaceRow').hidden = !profile || !profile.epgCustomCount;
    $('customCount').textContent = profile ? profile.epgCustomCount : '';
    $('replaceEpgCustom').checked = false;
    for (const id of ['name', 'url', 'server', 'username', 'password', 'epgCustom']) $(id).value = '';
    $('name').value = profile ? profile.name : '';
    document.querySelector('input[name=mode][value=' + (profile && profile.mode === 'xtream' ? 'xtream' : 'm3u') + ']').checked = true;
    $('buffer').value = profile ? profile.buffer : 'balanced';
    document.querySelectorAll('input[name=preset]').forEach(box => box.checked = !!profile && profile.epgPresets.includes(box.value));
    $('epgAuto').checked = profile ? profile.epgAuto : true;
    showMode();
    if (profile) $('formTitle').scrollIntoView();
}
$('cancel').onclick = () => fillForm(null);

$('save').onclick = async () => {
    const body = { mode: mode(), name: $('name').value.trim(), buffer: $('buffer').value, epgAuto: $('epgAuto').checked };
    if (!body.name) delete body.name; // the TV then keeps the old name or uses its default
    if (body.mode === 'm3u') body.url = $('url').value.trim();
    else for (const id of ['server', 'username', 'password']) body[id] = $(id).value.trim();
    if (!editing && (body.mode === 'm3u' ? !body.url : !body.server || !body.username || !body.password)) {
        show('Bitte geben Sie die Playlist-Adresse oder Xtream-Server, Benutzername und Passwort ein.', true);
        return;
    }
    body.epgSources = [...document.querySelectorAll('input[name=preset]:checked')].map(box => box.value)
        .concat($('epgCustom').value.split('\n').map(line => line.trim()).filter(line => line));
    if (editing) Object.assign(body, { action: 'edit', id: editing.id, profileId: editing.id, replaceEpgCustom: $('replaceEpgCustom').checked });
    try {
        show(await api('/api/config', body));
        fillForm(null);
        poll();
    } catch (error) { fail(error); }
};

$('logs').onclick = async () => {
    try {
        const link = document.createElement('a');
        link.href = URL.createObjectURL(new Blob([await api('/api/logs')], { type: 'application/x-ndjson' }));
        link.download = 'playback-log.ndjson';
        link.click();
    } catch (error) { fail(error); }
};

'use strict';
// Phone remote: posts {"command": name} (or {"command":"text","text":…}) and polls GET /api/remote.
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
    if (!reply.ok) throw Object.assign(new Error(text || 'خطأ ' + reply.status), { status: reply.status });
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

// Shows whatever JSON the TV reports as "key: value" lines; nested keys are joined with dots.
function lines(value, prefix) {
    if (value === null || typeof value !== 'object') return [prefix + ': ' + value];
    if (Array.isArray(value) && value.every(item => item === null || typeof item !== 'object')) return [prefix + ': ' + value.join(', ')];
    return Object.keys(value).flatMap(key => lines(value[key], prefix ? prefix + '.' + key : key));
}

let timer = null;
async function load() {
    if (!token) return;
    try {
        const text = lines(JSON.parse(await api('/api/remote')), '').join('\n');
        $('state').textContent = text || 'لم يُبلَّغ عن شيء بعد.';
    } catch (error) {
        fail(error);
        if (error.status === 401 || error.status === 403) { clearInterval(timer); timer = null; }
    }
}
async function send(body) {
    try {
        await api('/api/remote', body);
        show('');
        if (!timer) timer = setInterval(load, 1500);
    } catch (error) { fail(error); }
    load();
}

document.querySelectorAll('[data-command]').forEach(button => { button.onclick = () => send({ command: button.dataset.command }); });
$('sendText').onclick = () => send({ command: 'text', text: $('text').value });
$('text').onkeydown = event => { if (event.key === 'Enter') $('sendText').click(); };
timer = setInterval(load, 1500);
load();

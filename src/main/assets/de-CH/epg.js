'use strict';
// EPG correction: find channels, list EPG entries for one, assign one or restore automatic (choice null).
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

function el(tag, props, ...children) {
    const node = Object.assign(document.createElement(tag), props);
    node.append(...children);
    return node;
}

const LIMIT = 50, offsets = { channels: 0, choices: 0 };
let channel = null, data = null;
const view = () => channel ? 'choices' : 'channels';

async function load() {
    if (!token) return;
    const params = channel ? { channel: channel.token, q: $('cq').value.trim() } : { filter: $('filter').value, q: $('q').value.trim() };
    Object.assign(params, { offset: offsets[view()], limit: LIMIT });
    try {
        data = JSON.parse(await api('/api/epg/' + view() + '?' + new URLSearchParams(params)));
        draw();
    } catch (error) { fail(error); }
}

function time(ms) { return new Date(ms).toLocaleString([], { weekday: 'short', hour: '2-digit', minute: '2-digit' }); }

function draw() {
    $('channelView').hidden = !!channel;
    $('choiceView').hidden = !channel;
    if (!channel) {
        $('counts').textContent = data.liveCount + ' Live-Sender · ' + data.missing + ' ohne Programmdaten · '
            + data.emptyNow + ' ohne aktuelle Sendung';
        $('channels').replaceChildren(...data.channels.map(row => el('tr', {},
            el('td', {}, row.name, el('div', { className: 'small', textContent: row.group })),
            el('td', { className: 'small', textContent: (row.manual ? 'Manuell gesetzt' : 'Automatisch') + ' · '
                + (row.hasNow ? 'läuft gerade' : row.hasData ? 'derzeit keine Sendung' : 'keine Programmdaten') }),
            el('td', {}, el('button', { textContent: 'EPG wählen', onclick: () => {
                channel = row;
                offsets.choices = 0;
                $('cq').value = '';
                load();
            } })))));
    } else {
        $('channelName').textContent = data.channelName;
        $('choices').replaceChildren(...data.choices.map(row => el('tr', {},
            el('td', {}, row.label, el('div', { className: 'small', textContent: (row.start ? time(row.start) + ' ' : '') + row.programme })),
            el('td', {}, el('button', { textContent: 'Verwenden', onclick: () => assign(row.token) })))));
    }
    const pages = Math.max(1, Math.ceil(data.total / LIMIT)), page = Math.floor(data.offset / LIMIT);
    $('pageInfo').textContent = 'Seite ' + (page + 1) + ' von ' + pages + ' · ' + data.total + ' gefunden';
    $('prev').disabled = page === 0;
    $('next').disabled = page + 1 >= pages;
}

async function assign(choice) {
    try {
        show(await api('/api/epg/assignment', { profile: data.profile, channel: channel.token, choice }));
        channel = null;
    } catch (error) { fail(error); }
    load();
}

$('prev').onclick = () => { offsets[view()] = Math.max(0, offsets[view()] - LIMIT); load(); };
$('next').onclick = () => { offsets[view()] += LIMIT; load(); };
$('filter').onchange = $('search').onclick = $('csearch').onclick = () => { offsets[view()] = 0; load(); };
$('q').onkeydown = $('cq').onkeydown = event => { if (event.key === 'Enter') { offsets[view()] = 0; load(); } };
$('automatic').onclick = () => assign(null);
$('back').onclick = () => { channel = null; load(); };
load();

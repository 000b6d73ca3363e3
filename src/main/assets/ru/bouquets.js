'use strict';
// Channel list editor. Every change echoes view and revision of the last GET; after each change,
// and on 409, the state is read again.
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
    if (!reply.ok) throw Object.assign(new Error(text || 'Ошибка ' + reply.status), { status: reply.status });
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

// "Alle" and "Favoriten" are the app's fixed keys for all channels and favourites.
const ALL = 'Alle', FAVORITES = 'Favoriten';
let state = null, suggestions = null, smart = false, group = ALL, page = 0, smartPage = 0, query = '', picked = null;

function label(key) {
    if (key === ALL) return 'Все каналы';
    if (key === FAVORITES) return 'Избранное';
    const found = state && state.groups.find(item => item.key === key);
    return found ? found.name : key;
}

async function load() {
    if (!token) return;
    try {
        if (smart) {
            suggestions = JSON.parse(await api('/api/bouquets?smart=1&page=' + smartPage));
            drawSmart();
        } else {
            state = JSON.parse(await api('/api/bouquets?' + new URLSearchParams({ group, page, q: query })));
            page = state.page;
            draw();
        }
    } catch (error) { fail(error); }
}

async function change(body, done) {
    const base = smart ? suggestions : state;
    try {
        show(await api('/api/bouquets', Object.assign({ view: base.view, revision: base.revision, group: smart ? ALL : group }, body)));
        if (done) done();
    } catch (error) { fail(error); }
    load();
}

function draw() {
    $('main').hidden = false;
    $('smart').hidden = true;
    $('profile').textContent = state.profile;
    $('mode').value = state.mode;
    $('startMode').value = state.startMode;
    $('start').replaceChildren(...[FAVORITES, ALL].concat(state.groups.map(item => item.key))
        .map(key => el('option', { value: key, textContent: label(key) })));
    $('start').value = state.start;
    $('start').hidden = state.startMode !== 'fixed';

    $('groups').replaceChildren(...[{ key: ALL }].concat(state.groups).map(item => el('li', {
        className: item.key === group ? 'current' : '',
        onclick: () => { group = item.key; page = 0; query = $('q').value = ''; picked = null; load(); }
    }, label(item.key), el('div', { className: 'small', textContent: item.key === ALL ? '' :
        (item.custom ? 'Свой список, ' + item.memberCount + ' кан. · ' : '') + item.category + (item.automatic ? ' (автоматически)' : '') }))));

    const info = state.groups.find(item => item.key === group), customs = state.groups.filter(item => item.custom);
    $('groupTitle').textContent = label(group);
    $('groupTools').hidden = group === ALL;
    $('customTools').hidden = !info || !info.custom;
    $('category').replaceChildren(el('option', { value: '', textContent: 'Автоматически' }),
        ...state.categories.map(name => el('option', { value: name, textContent: name })));
    $('category').value = info && !info.automatic ? info.category : '';
    $('categoryText').value = '';

    $('picked').textContent = picked ? 'Нажмите «Сюда» у канала, перед которым должен встать выбранный.' : '';
    $('channels').replaceChildren(...state.channels.map(channel => {
        const box = el('input', { type: 'checkbox', checked: channel.hidden });
        box.onchange = () => change({ action: 'visibility', id: channel.id, hidden: box.checked });
        const lists = customs.filter(item => !channel.lists.includes(item.key));
        const menu = el('select', {}, el('option', { value: '', textContent: 'Добавить в список…' }),
            ...lists.map(item => el('option', { value: 'add:' + item.key, textContent: 'Добавить в ' + item.name })),
            ...(info && info.custom ? lists.filter(item => item.key !== group) : [])
                .map(item => el('option', { value: 'move:' + item.key, textContent: 'Переместить в ' + item.name })));
        menu.onchange = () => {
            const cut = menu.value.indexOf(':');
            change({ action: 'custom_member', id: channel.id, target: menu.value.slice(cut + 1), move: menu.value.slice(0, cut) === 'move' });
        };
        const place = !picked ? el('button', { textContent: 'Выбрать', onclick: () => { picked = channel.id; draw(); } })
            : picked === channel.id ? el('button', { textContent: 'Отмена', onclick: () => { picked = null; draw(); } })
            : el('button', { textContent: 'Сюда', onclick: () => {
                const id = picked;
                picked = null;
                change({ action: 'move_channel', id, before: channel.id });
            } });
        return el('tr', {},
            el('td', { className: channel.hidden ? 'off' : '' }, channel.name,
                el('div', { className: 'small', textContent: channel.lists.map(label).join(', ') })),
            el('td', {}, el('label', {}, box, ' скрыть')),
            el('td', {}, el('button', { textContent: '↑', title: 'Вверх', onclick: () => change({ action: 'move_channel', id: channel.id, delta: -1 }) }), ' ',
                el('button', { textContent: '↓', title: 'Вниз', onclick: () => change({ action: 'move_channel', id: channel.id, delta: 1 }) }), ' ', place),
            el('td', {}, menu, info && info.custom ? el('button', { textContent: 'Убрать',
                onclick: () => change({ action: 'custom_remove', id: channel.id }) }) : ''));
    }));
    const pages = Math.max(1, Math.ceil(state.total / 100));
    $('pageInfo').textContent = 'Страница ' + (page + 1) + ' из ' + pages + ' · ' + state.total + ' кан.';
    $('prev').disabled = page === 0;
    $('next').disabled = page + 1 >= pages;
}

function drawSmart() {
    $('main').hidden = true;
    $('smart').hidden = false;
    smartPage = suggestions.page;
    $('smartInfo').textContent = suggestions.total + ' предл. · ' + suggestions.unknown + ' кан. без предложения · '
        + suggestions.dismissed + ' отклонено';
    $('items').replaceChildren(...suggestions.items.map(item => {
        const box = el('input', { type: 'checkbox', checked: item.certain }), target = el('input', { value: item.target, maxLength: 64 });
        const row = el('tr', {}, el('td', {}, box), el('td', {}, item.name), el('td', {}, target), el('td', { className: 'small' }, item.reason));
        row.pick = () => box.checked ? { id: item.id, target: target.value.trim() } : null;
        return row;
    }));
    const pages = Math.max(1, Math.ceil(suggestions.total / 50));
    $('smartPage').textContent = 'Страница ' + (smartPage + 1) + ' из ' + pages;
    $('smartPrev').disabled = smartPage === 0;
    $('smartNext').disabled = smartPage + 1 >= pages;
}
function selected() { return [...$('items').children].map(row => row.pick()).filter(Boolean); }

$('prev').onclick = () => { page--; load(); };
$('next').onclick = () => { page++; load(); };
$('search').onclick = () => { query = $('q').value.trim(); page = 0; picked = null; load(); };
$('q').onkeydown = event => { if (event.key === 'Enter') $('search').click(); };
$('startMode').onchange = () => { $('start').hidden = $('startMode').value !== 'fixed'; };
$('saveSettings').onclick = () => change({ action: 'settings', mode: $('mode').value, startMode: $('startMode').value, start: $('start').value });
$('create').onclick = () => {
    const name = $('newName').value.trim();
    if (name) change({ action: 'custom_create', name }, () => { $('newName').value = ''; });
};
$('groupUp').onclick = () => change({ action: 'move_group', delta: -1 });
$('groupDown').onclick = () => change({ action: 'move_group', delta: 1 });
$('resetOrder').onclick = () => change({ action: 'reset_order' });
$('setCategory').onclick = () => change({ action: 'category', category: $('categoryText').value.trim() || $('category').value || null });
$('rename').onclick = () => {
    const name = prompt('Новое название списка', label(group));
    if (name) change({ action: 'custom_rename', name: name.trim() });
};
$('remove').onclick = () => {
    if (confirm('Удалить список «' + label(group) + '»?')) change({ action: 'custom_delete' }, () => { group = ALL; page = 0; });
};
$('smartOpen').onclick = () => { smart = true; smartPage = 0; load(); };
$('smartClose').onclick = () => { smart = false; load(); };
$('smartPrev').onclick = () => { smartPage--; load(); };
$('smartNext').onclick = () => { smartPage++; load(); };
$('accept').onclick = () => {
    const items = selected();
    if (items.length) change({ action: 'smart_accept', items });
    else show('Выберите хотя бы одно предложение.', true);
};
$('dismiss').onclick = () => {
    const items = selected().map(item => ({ id: item.id }));
    if (items.length) change({ action: 'smart_dismiss', items });
    else show('Выберите хотя бы одно предложение.', true);
};
$('smartReset').onclick = () => change({ action: 'smart_reset' });
load();

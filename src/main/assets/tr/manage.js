'use strict';
// Profile list on the setup page; uses api, show, fail, poll and fillForm from setup.js.
// Management requests go to POST /api/config with an "action" field.
async function manage(body) {
    try {
        show(await api('/api/config', body));
        poll();
    } catch (error) { fail(error); }
    loadProfiles();
}

function button(label, action) {
    const node = document.createElement('button');
    node.textContent = label;
    node.onclick = action;
    return node;
}

async function loadProfiles() {
    if (!token) return;
    let profiles;
    try { profiles = JSON.parse(await api('/api/profiles')).profiles; } catch (error) { fail(error); return; }
    const list = $('profiles');
    list.textContent = profiles.length ? '' : 'Henüz oynatma listesi yok.';
    for (const profile of profiles) {
        const item = document.createElement('li');
        item.append((profile.active ? '▶ ' : '') + profile.name + ' ',
            Object.assign(document.createElement('span'), { className: 'small',
                textContent: (profile.mode === 'xtream' ? 'Xtream Codes' : 'M3U') + ' · ' + profile.count + ' kanal'
                    + (profile.active ? ' · etkin' : '') + ' ' }));
        if (!profile.active) item.append(button('Geçiş yap', () => manage({ action: 'switch', id: profile.id })), ' ');
        item.append(button('Düzenle', () => fillForm(profile)), ' ',
            button('Yeniden adlandır', () => {
                const name = prompt('Yeni ad (1 ile 80 karakter)', profile.name);
                if (name !== null) manage({ action: 'rename', id: profile.id, name: name.trim() });
            }), ' ',
            button('Sil', () => {
                if (confirm('"' + profile.name + '" ve kanal listesi TV\'den silinsin mi?')) manage({ action: 'delete', id: profile.id });
            }));
        list.append(item);
    }
}
loadProfiles();

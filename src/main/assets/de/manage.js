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
    list.textContent = profiles.length ? '' : 'Noch keine Playlists.';
    for (const profile of profiles) {
        const item = document.createElement('li');
        item.append((profile.active ? '▶ ' : '') + profile.name + ' ',
            Object.assign(document.createElement('span'), { className: 'small',
                textContent: (profile.mode === 'xtream' ? 'Xtream Codes' : 'M3U') + ' · ' + profile.count + ' Sender'
                    + (profile.active ? ' · aktiv' : '') + ' ' }));
        if (!profile.active) item.append(button('Aktivieren', () => manage({ action: 'switch', id: profile.id })), ' ');
        item.append(button('Bearbeiten', () => fillForm(profile)), ' ',
            button('Umbenennen', () => {
                const name = prompt('Neuer Name (1 bis 80 Zeichen)', profile.name);
                if (name !== null) manage({ action: 'rename', id: profile.id, name: name.trim() });
            }), ' ',
            button('Löschen', () => {
                if (confirm('„' + profile.name + '“ und die zugehörige Senderliste vom Fernseher löschen?')) manage({ action: 'delete', id: profile.id });
            }));
        list.append(item);
    }
}
loadProfiles();
